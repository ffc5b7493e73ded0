/*
 * Shows track info for an item using only its title and description: artist, album, year and
 * shoutcast are blanked before dialog 2 opens.
 */
package com.elnovan.montreal;

final class Radio177363ShowInfoRunnable implements Runnable {
    final Radio177363 owner;
    final AudioItem item;

    Radio177363ShowInfoRunnable(Radio177363 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clearing the task and item marks the lookup as finished, as in Radio177363InfoCallback.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
