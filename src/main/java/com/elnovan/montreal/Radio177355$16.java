/*
 * Handles loaded track info for one AudioItem by filling the Radio177355 track-info fields, using
 * empty strings when trackInfo is null, then showing dialog 2.
 */
package com.elnovan.montreal;

final class Radio177355$16 implements TrackInfoCallback
{
    final Radio177355 radio;
    final AudioItem item;

    Radio177355$16(Radio177355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the dialog reset before the new values go in, so nothing from an
        // earlier item remains.
        this.radio.removeDialog(3);
        Radio177355.resetTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Fields are refreshed only after every value is set, and showingTrackInfo is set before
        // the dialog opens.
        Radio177355.refreshTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        Radio177355.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
