package com.elnovan.montreal;

/**
 * A listener that receives notifications from track-info worker(s).
 */
final class Radio177351$16 implements TrackInfoCallback {

    // A reference to the object that created this.
    final Radio177351 radio;
    // A reference to the audio item from which track information is being requested.
    final AudioItem item;

    /**
     * Builds a new instance.
     */
    Radio177351$16(Radio177351 radioRef, AudioItem itemRef) {

        super();
        radio = radioRef;
        item = itemRef;

    }

    /**
     * Shows a "now-playing" dialog.
     *
     * @param trackInfo the track information, or NULL if information
     *                  couldn't be obtained
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        radio.removeDialog(3);
        // The old task is cancelled before a new one is created below, so only one runs at a time.
        radio.cancelTrackInfoTask();

        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {

            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;

        } else {

            // A null result still opens the dialog, with empty artist, album and year instead of
            // nulls.
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";

        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.createTrackInfoTask();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfo();
        // The fields are filled and showingTrackInfo is set before showDialog, so the dialog reads
        // the new values.
        radio.showDialog(2);

    }

}
