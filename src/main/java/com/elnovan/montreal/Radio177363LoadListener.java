/*
 * Forwards loaded track info for one item to the owner's showTrackInfo.
 */
package com.elnovan.montreal;

final class Radio177363LoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio177363 owner;
    final AudioItem item;

    Radio177363LoadListener(Radio177363 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml; all other error codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
