/*
 * Passes a stream track lookup for one AudioItem back to Radio177362, handing a loaded TrackInfo2
 * to showTrackInfo together with the item.
 */
package com.elnovan.montreal;

final class StreamTrackListener implements StreamInfoTask.TrackLoadListener {
    final Radio177362                 radio;
    final AudioItem 				  item;

    StreamTrackListener(Radio177362 whichStreamInfoApp, AudioItem task) {
        radio = whichStreamInfoApp;
        item = task;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // Only response codes -1 and -3 store the returned HTML in lastHtml; any other code is
        // ignored.
        if(httpResponseCode == -1 || httpResponseCode == -3) {
            radio.lastHtml = html;
        }
    }
}
