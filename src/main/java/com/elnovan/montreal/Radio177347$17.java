/*
 * Runnable that removes dialog 3 and shows dialog 2 for an item with only its title and
 * description set. Artist, album, year and shoutcast are left empty.
 */
package com.elnovan.montreal;

final class Radio177347$17 implements Runnable {

    Radio177347$17(Radio177347 radio177347, AudioItem item) {
        super();
        this.radio = radio177347;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio177347.clearTrackInfoState(radio);
        // The view is prepared before the fields are assigned here, while the TrackInfo callback
        // prepares it after refreshing the text.
        Radio177347.prepareTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio177347.refreshTrackInfoText(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio177347 radio;
    final AudioItem item;
}
