/*
 * Receives the track info result for one item and fills the owner's trackInfo fields, then shows
 * dialog 2.
 */
package com.elnovan.montreal;

final class Radio177363InfoCallback implements TrackInfoCallback {
    final Radio177363 owner;
    final AudioItem item;

    Radio177363InfoCallback(Radio177363 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clearing the task and item marks the lookup as finished.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // When info is null, artist, album and year are set to empty strings, so the dialog never
        // reads null from them.
        if (trackInfo != null) {
            Radio177363 radio = this.owner;
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            Radio177363 radio = this.owner;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resets scrolling so each new track starts at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
