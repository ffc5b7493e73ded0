package com.elnovan.montreal;

/**
 * A listener that receives notifications from getting now-playing info.
 */
final class Radio177351$15 implements NowPlayingInfoTask.Callback {

    // A reference to the object that created this.
    final Radio177351 radio;
    // A reference to the audio item from which track information is being requested.
    final AudioItem item;

    /**
     * Builds a new instance.
     */
    Radio177351$15(Radio177351 radioRef, AudioItem itemRef) {

        super();
        radio = radioRef;
        item = itemRef;

    }

    /**
     * Shows the retrieved track information.
     *
     * @param trackInfo the track information
     */
    @Override
    public final void onResult(TrackInfo2 trackInfo) {

        // Passes along the item captured at creation, not whatever is playing when the result
        // arrives.
        radio.showTrackInfo(item, trackInfo);

    }

    /**
     * Signals that a status message has been posted.
     *
     * @param msg the message that was posted
     * @param status the status of the message
     */
    @Override
    public final void onStatus(String msg, int status) {

        // Keep the message for these two status codes.
        if (status == -3 || status == -1) {

            radio.lastHtml = msg;

        }

    }

}
