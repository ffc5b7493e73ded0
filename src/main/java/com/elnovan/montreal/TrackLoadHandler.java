/*
 * Passes loaded track info, together with the captured item, to the owner's onTrackInfoLoaded. On
 * error it keeps the stream string in the owner's lastBadHtml, but only for certain bufferSize
 * codes.
 */
package com.elnovan.montreal;

final class TrackLoadHandler
    implements StreamInfoTask.TrackLoadListener {

    TrackLoadHandler(
        final Radio177357 owner,
        final AudioItem i_item)
    {
        this.owner = owner;
        this.i_item = i_item;
    }
    

    @Override public final void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
        owner.onTrackInfoLoaded(i_item, trackInfo);
    }

    @Override public final void onError(final String stream,
            final int bufferSize) {
        // Only -3 and -1 record the stream. Any other value, such as -2, leaves lastBadHtml
        // unchanged.
        if (bufferSize == -3 ||
                bufferSize == -1) {
            owner.lastBadHtml = stream;
        }
    }

    final Radio177357 owner;
    final AudioItem i_item;
}
