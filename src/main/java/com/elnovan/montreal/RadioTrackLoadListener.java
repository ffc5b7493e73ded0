/*
 * Passes loaded stream track info for an audio item on to the radio's displayTrackInfo. On failure
 * it only keeps the received text, and only for certain error codes.
 */
package com.elnovan.montreal;

final class RadioTrackLoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio177367 radio;
    final AudioItem item;

    RadioTrackLoadListener(Radio177367 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        this.radio.displayTrackInfo(this.item, trackInfo2);
    }

    /**
     * Any other failure code is ignored, and lastBadHtml keeps its earlier value.
     */
    @Override
    public final void onLoadFailed(String str, int i) {
        // Keep the received text for error codes -3 and -1.
        if (i == -3 || i == -1) {
            this.radio.lastBadHtml = str;
        }
    }
}
