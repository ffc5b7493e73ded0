/*
 * Shows the track info dialog for the captured AudioItem with only its title and description;
 * artist, album, year and shoutcast are left blank.
 */
package com.elnovan.montreal;

final class Radio177361$17 implements Runnable {
    final Radio177361 this$0;
    final AudioItem val$item;

    Radio177361$17(Radio177361 radio177361, AudioItem audioItem) {
        this.this$0 = radio177361;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, the same order Radio177361$16 uses.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.displayTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
