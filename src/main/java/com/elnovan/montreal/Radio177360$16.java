/*
 * Fills the owner's track info fields for one audio item, then shows dialog 2 after removing
 * dialog 3. Title and description always come from the item, while artist, album and year come
 * from the received TrackInfo, or are cleared to empty text when it is null.
 */
package com.elnovan.montreal;

final class Radio177360$16 implements TrackInfoCallback {

    final Radio177360 owner;
    final AudioItem item;

    Radio177360$16(Radio177360 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio177360.access$5200(owner);

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, because this callback has no value for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio177360.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio177360.access$5400(owner);
        owner.showDialog(2);
    }
}
