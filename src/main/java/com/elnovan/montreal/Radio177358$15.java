/*
 * Listens for track info on one audio item and hands it to the activity's onTrackInfoLoaded. On
 * error code -3 or -1 it stores the returned HTML in lastBadHtml, and it ignores other errors.
 */
package com.elnovan.montreal;

final class Radio177358$15 implements StreamInfoTask.TrackLoadListener {
    final Radio177358 activity;
    final AudioItem item;

    Radio177358$15(Radio177358 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Radio177358.onTrackInfoLoaded(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
