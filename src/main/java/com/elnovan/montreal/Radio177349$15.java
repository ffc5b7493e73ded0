/*
 * Forwards loaded track info and its AudioItem to the player activity, and on load states -3 or -1
 * stores the failing URL there.
 */
package com.elnovan.montreal;

// Handles the callbacks from the TrackInfoProcessor.
final class TrackInfoLoadHandler
        implements TrackInfoProcessor.TrackLoadListener {

    TrackInfoLoadHandler(Radio177349 playerActivity, AudioItem audioItem) {
        owner = playerActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        owner.handleTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int loadState) {
        if (loadState == -3 ||
                loadState == -1) {
            owner.trackInfoErrorUrl = url;
        }
    }

    private final Radio177349 owner;
    private final AudioItem item;
}
