/*
 * Listens to the stream info lookup for one audio item: loaded track info is passed with the item
 * to Radio177360.access$3100, and on error code -3 or -1 the given HTML is stored on the owner,
 * while other error codes are ignored.
 */
package com.elnovan.montreal;

final class Radio177360$15 implements StreamInfoTask.TrackLoadListener {

    final Radio177360 owner;
    final AudioItem item;

    Radio177360$15(Radio177360 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 info2) {
        Radio177360.access$3100(owner, item, info2);
    }

    @Override
    public final void onLoadError(String lastHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
        	owner.lastHtml = lastHtml;
        }
    }
}
