/*
 * Passes a stream-info task's results to the radio: a loaded track goes with the item to
 * showStreamTrackInfo, and a load error may record the returned HTML on the radio.
 */
package com.elnovan.montreal;

final class TrackInfoLoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio177365 radio;
    final AudioItem item;
    
    TrackInfoLoadListener(Radio177365 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo2 tr) {
        Radio177365.showStreamTrackInfo(radio, item, tr);
    }
    
    @Override
    public final void onLoadError(final String html, final int code) {
        // only these codes keep the returned text
        if (code == -3 || code == -1) {
            // With code -2 or 0 this is skipped and any earlier lastBadHtml stays.
            radio.lastBadHtml = html;
        }
    }
}
