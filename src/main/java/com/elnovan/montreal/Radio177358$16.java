/*
 * Handles track details for one item: it closes dialog 3, stops the lookup, fills the activity's
 * track-info fields from the item and the details, then refreshes and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177358$16 implements TrackInfoCallback {
    final Radio177358 activity;
    final AudioItem item;

    Radio177358$16(Radio177358 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(com.elnovan.montreal.TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio177358.stopTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio177358.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Radio177358.refreshDisplay(this.activity);
        this.activity.showDialog(2);
    }
}
