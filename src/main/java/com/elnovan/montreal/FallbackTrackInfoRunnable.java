/*
 * Fills the radio's track-info fields from the audio item alone: the title and description come
 * from the item, and artist, album, year and shoutcast are blanked. It then dismisses dialog 3,
 * marks track info as showing and opens dialog 2.
 */
package com.elnovan.montreal;

final class FallbackTrackInfoRunnable implements Runnable {
    final Radio177365 radio;
    final AudioItem item;

    FallbackTrackInfoRunnable(Radio177365 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio177365.beforeTrackInfoUpdate(radio);
        Radio177365.onTrackInfoReady(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio177365.afterTrackInfoUpdate(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
