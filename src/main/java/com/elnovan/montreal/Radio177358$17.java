/*
 * Runnable that closes dialog 3 and stops the lookup, then shows dialog 2 with only the item's
 * title and description and blanks the other fields.
 */
package com.elnovan.montreal;

final class Radio177358$17 implements Runnable {
    final Radio177358 activity;
    final AudioItem item;

    Radio177358$17(Radio177358 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio177358.stopTrackInfoLookup(this.activity);
        // Refreshes before the fields change, whereas the details callback refreshes after setting
        // them.
        Radio177358.refreshDisplay(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio177358.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
