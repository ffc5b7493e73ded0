/*
 * Fills the outer Radio177354's track info fields from a loaded TrackInfo and the AudioItem it was
 * created with, then replaces dialog 3 with dialog 2.
 */
package com.elnovan.montreal;

final class Radio177354$16 implements TrackInfoCallback {
    /* synthetic */ AudioItem val$item;
    /* synthetic */ Radio177354 this$0;
    
    Radio177354$16(final Radio177354 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio177354.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still leads to the dialog, with artist, album and year set to empty
        // strings rather than left as they were.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio177354.access$5000(this.this$0);
        // showingTrackInfo is set after all fields are filled and before access$5400 and
        // showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        Radio177354.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
