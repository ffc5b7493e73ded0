/*
 * Runnable that shows the track info dialog for one AudioItem using only its title and
 * description, with artist, album, year and shoutcast emptied, after removing dialog 3.
 */
package com.elnovan.montreal;

final class Radio177354$17 implements Runnable {
    /* synthetic */ AudioItem val$item;
    /* synthetic */ Radio177354 this$0;
    
    Radio177354$17(final Radio177354 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Radio177354.access$5200(this.this$0);
        // Unlike the TrackInfo callback, access$5400 runs here before the fields are set and
        // before showingTrackInfo becomes true.
        Radio177354.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio177354.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
