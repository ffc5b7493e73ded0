package com.elnovan.montreal;

/**
 * Shows dialog 2 with only the item's own title and description.
 */
final class Radio177362$17 implements Runnable {
    final Radio177362              	radio;
    final AudioItem					item;

    Radio177362$17(Radio177362 streamInfoApp, AudioItem task) {
        radio = streamInfoApp;
        item = task;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);

        Radio177362.access$5200(radio);

		Radio177362.access$5400(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio177362.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
