/*
 * Listener bound to one Radio177359 instance and one audio item: loaded track info goes to
 * onTrackInfoReady with that item, and an error stores its URL in lastHtml only for the codes -3
 * and -1.
 */
package com.elnovan.montreal;

final class Radio177359$15 implements StreamInfoTask.TrackLoadListener
{
    final Radio177359 activity;
    final AudioItem item;

    Radio177359$15(Radio177359 radio177359, AudioItem audioitem)
    {
        activity = radio177359;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        activity.onTrackInfoReady(item, trackinfo2);
    }

    @Override
    public final void onError(String errorUrl, int response)
    {
        if (response == -3 || response == -1)
        {
            activity.lastHtml = errorUrl;
        }
    }

}
