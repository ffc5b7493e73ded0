/*
 * Fills the track info fields of the Radio177367 instance when track details arrive for an audio
 * item, then shows dialog 2. The title and description always come from the item. The artist,
 * album and year come from the received TrackInfo, or are blanked when it is null. The shoutcast
 * field is always cleared.
 */
package com.elnovan.montreal;

final class RadioTrackInfoCallback implements TrackInfoCallback {
    final Radio177367 radio;
    final AudioItem item;

    RadioTrackInfoCallback(Radio177367 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.updatePlaylistTask();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.initAlbumArt();
        this.radio.showingTrackInfo = true;
        this.radio.removeTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
