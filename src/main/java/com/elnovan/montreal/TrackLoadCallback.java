/*
 * Passes a loaded TrackInfo2 and its item to the activity's showTrackInfo; on error code -3 or -1,
 * stores the page text in lastBadHtml.
 */
package com.elnovan.montreal;

final class TrackLoadCallback implements StreamInfoTask.TrackLoadListener {
    final Radio177346 activity;
    final AudioItem item;

    TrackLoadCallback(Radio177346 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 ti)
    {
        activity.showTrackInfo(item, ti);

    }

    @Override
    public final void onError(String lastHtml, int error)
    {
        // Keep the page that caused errors -3 and -1
        if (error == -3 || error == -1) {
            // Any other error code leaves lastBadHtml unchanged.
            activity.lastBadHtml = lastHtml;
        }
    }
}
