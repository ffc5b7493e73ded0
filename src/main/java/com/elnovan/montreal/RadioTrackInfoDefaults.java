/*
 * A Runnable that shows dialog 2 with only the audio item's title and description and clears the
 * artist, album, year and shoutcast. Unlike RadioTrackInfoCallback, it removes the old track info
 * dialog before the fields are set.
 */
package com.elnovan.montreal;

final class RadioTrackInfoDefaults implements Runnable {
    final Radio177367 radio;
    final AudioItem item;

    RadioTrackInfoDefaults(Radio177367 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.updatePlaylistTask();
        this.radio.removeTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.initAlbumArt();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
