/*
 * Fills the track info fields of Radio177361 for the captured AudioItem, then removes dialog 3 and
 * shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177361$16 implements TrackInfoCallback {
    final Radio177361 this$0;
    final AudioItem val$item;

    Radio177361$16(Radio177361 radio177361, AudioItem audioItem) {
        this.this$0 = radio177361;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null track still opens the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (track != null) {
            this.this$0.trackInfoArtist = track.artist;
            this.this$0.trackInfoAlbum = track.album;
            this.this$0.trackInfoYear = track.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.displayTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        // prepareTrackInfo runs here after the fields are displayed, whereas Radio177361$17 calls
        // it before setting them.
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
