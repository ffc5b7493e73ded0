/*
 * Passes a successful lookup for its AudioItem on to showTrackInfo of the given Radio177342; for
 * error codes -3 or -1 it stores the returned HTML in lastBadHtml.
 */
package com.elnovan.montreal;

/**
 * Receives the result of a track info lookup for an audio item
 */
final class Radio177342TrackLoadListener implements StreamInfoTask.TrackLoadListener {

    final AudioItem item;

    // Outer instance
    private final Radio177342 outter;

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 mostRecent)
    {
        outter.showTrackInfo(item, mostRecent);
    }

    @Override
    public final void onLoadError(String htmlResource, int errorNo)
    {

        if (errorNo == -3)
        {
            outter.lastBadHtml = htmlResource;
            return;
        }
        // Any other error code returns at once and leaves lastBadHtml as it was.
        if (errorNo == -1)
        {
            outter.lastBadHtml = htmlResource;
            return;
        } else
        {
            return;
        }
    }

    Radio177342TrackLoadListener(Radio177342 outter, AudioItem item)
    {
        this.outter = outter;
        this.item = item;
    }
}
