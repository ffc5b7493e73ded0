package com.elnovan.montreal;

/**
 * Used when no lookup result is available: shows title and description only, in the same dialog as
 * Radio177346TrackInfoCallback.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Radio177346 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Radio177346 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Show only what the item itself provides.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;

        // The same field order as Radio177346TrackInfoCallback, so the dialog looks the same without the
        // lookup result.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);

    }
}
