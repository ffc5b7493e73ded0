/*
 * Shows the track-info dialog for an AudioItem without looked-up details: dialog 3 is removed, the
 * pending lookup cleared, title and description taken from the item, every other field blanked and
 * the scroll reset before dialog 2 opens.
 */
package com.elnovan.montreal;

final class AssetErrorRunnable implements Runnable {
    final Radio177362              	radio;
    final AudioItem					item;

    AssetErrorRunnable(Radio177362 streamInfoApp, AudioItem task) {
        radio = streamInfoApp;
        item = task;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingTrack = null;


        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
