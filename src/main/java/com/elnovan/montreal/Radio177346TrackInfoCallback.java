/*
 * Receives the tags read for one AudioItem, copies them with the item's title and description into
 * the activity's track-info fields, and swaps the progress dialog for the track-info dialog.
 */
package com.elnovan.montreal;

final class Radio177346TrackInfoCallback implements TrackInfoCallback {
    final Radio177346 activity;
    final AudioItem item;

    Radio177346TrackInfoCallback(Radio177346 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Close the progress dialog
        activity.removeDialog(3);
        // Nulling the pending task and item ends the activity's hold on this lookup.
        activity.pendingTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            // Without tags, artist, album and year become empty strings, not null.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        activity.showingTrackInfo = true;
        // Show the track info dialog
        activity.showDialog(2);

    }
}
