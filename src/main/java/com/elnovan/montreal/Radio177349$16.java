/*
 * Closes dialog 3 and fills the activity's track-info fields from the item and the returned
 * TrackInfo, then refreshes the views and shows dialog 2.
 */
package com.elnovan.montreal;

// Handles the TrackInfo callback and shows the track info dialog
final class TrackInfoDialogCallback
        implements TrackInfoCallback {

    TrackInfoDialogCallback(Radio177349 playerActivity, AudioItem audioItem) {
        owner = playerActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from a previous track remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
    }

    private final Radio177349 owner;
    private final AudioItem item;
}
