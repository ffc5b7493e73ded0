/*
 * Passes track lookup results to the captured Radio177361: a loaded track is shown for the
 * captured AudioItem.
 */
package com.elnovan.montreal;

final class Radio177361$15 implements TrackInfoFetcher.TrackLoadListener {
    final Radio177361 this$0;
    final AudioItem val$item;

    Radio177361$15(Radio177361 radio177361, AudioItem audioItem) {
        this.this$0 = radio177361;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 track) {
        this.this$0.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onLoadResult(String html, int resultCode) {
        // Only result codes -3 and -1 keep the HTML in lastBadHtml; other codes leave the earlier
        // value.
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
