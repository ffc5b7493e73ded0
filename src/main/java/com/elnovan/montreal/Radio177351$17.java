package com.elnovan.montreal;

/**
 * A task that shows basic track information.
 */
final class Radio177351$17 implements Runnable {

    // A reference to the object that created this task.
    final Radio177351 radio;
    // A reference to the audio item from which track information is being requested.
    final AudioItem item;

    /**
     * Creates a new instance.
     */
    Radio177351$17(Radio177351 radioRef, AudioItem itemRef) {

        super();
        radio = radioRef;
        item = itemRef;

    }

    /**
     * Shows the track-information dialog with only the audio item's title and description.
     */
    @Override
    public final void run() {

        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        // Called before the fields are reset, so it works with the previous values; $16 calls it
        // after.
        radio.refreshTrackInfo();

        // show whatever information we have, including empty values.
        radio.trackInfoTitle = item.title;
        // Empty strings rather than null, so the dialog can show them without null checks.
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.createTrackInfoTask();
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }

}
