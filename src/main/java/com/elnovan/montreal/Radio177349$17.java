/*
 * Shows dialog 2 with only the item's title and description and blanks every other field. Unlike
 * TrackInfoDialogCallback, it calls updateTrackInfoDialog before setting the fields.
 */
package com.elnovan.montreal;

// Shows the track info dialog with only the item's own details
final class EmptyTrackInfoDialogTask
        implements Runnable {

    EmptyTrackInfoDialogTask(Radio177349 playerActivity, AudioItem audioItem) {
        owner = playerActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.updateTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio177349 owner;
    private final AudioItem item;
}
