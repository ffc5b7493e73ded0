package com.elnovan.montreal;

/**
 * Listener for a track-info request on one audio item. It forwards the result to the radio.
 */
final class Radio177362$15 implements StreamInfoTask.TrackLoadListener {
    final Radio177362                 radio;
    final AudioItem 				  item;

    Radio177362$15(Radio177362 whichStreamInfoApp, AudioItem task) {
        radio = whichStreamInfoApp;
        item = task;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 result) {
        Radio177362.access$3100(radio, item, result);
    }

    @Override
    public final void onResponse(String html, int httpResponseCode) {
        // The html is kept only for response codes -1 and -3. All other codes are ignored.
        if(httpResponseCode == -1 || httpResponseCode == -3) {
            radio.lastHtml = html;
        }
    }
}
