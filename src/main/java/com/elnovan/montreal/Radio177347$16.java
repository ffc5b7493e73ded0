/*
 * Fills the activity's track-info fields from an item and a fetched TrackInfo, then removes dialog
 * 3 and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177347$16 implements TrackInfoCallback {

    Radio177347$16(Radio177347 radio177347, AudioItem item) {
        this.radio = radio177347;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio177347.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only after every field is assigned, so it sees this track's values.
        Radio177347.refreshTrackInfoText(radio);
        radio.showingTrackInfo = true;
        Radio177347.prepareTrackInfoView(radio);
        radio.showDialog(2);
    }

    final Radio177347 radio;
    final AudioItem item;
}
