/*
 * Track load listener tied to one AudioItem: some errors record their HTML on the outer
 * Radio177354, and a resolved track is passed with the item to access$3100.
 */
package com.elnovan.montreal;

final class Radio177354$15 implements StreamInfoTask.TrackLoadListener {
    /* synthetic */ AudioItem val$item;
    /* synthetic */ Radio177354 this$0;
    
    Radio177354$15(final Radio177354 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onTrackError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public void onTrackResolved(final TrackInfo2 trackInfo2) {
        Radio177354.access$3100(this.this$0, this.val$item, trackInfo2);
    }
}
