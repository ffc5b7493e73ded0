package com.elnovan.montreal;

/**
 * Receives the track info fetched for an audio item and shows it.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {
    final Radio177364 radio;
    final AudioItem item;

    TrackInfoResultCallback(final Radio177364 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // stop progress bar
        radio.removeDialog(3);

        // clear the loading state
        Radio177364.clearTrackInfoLoading(radio);

        // The title and description always come from the audio item; only artist, album and year
        // come from the fetched info.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, the fields are blanked so values from a previous track are not
            // shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        // refresh the views
        Radio177364.refreshTrackInfoViews(radio);

        // show dialog
        radio.showingTrackInfo = true;
        // This is prepared after the fields are set and before showDialog, so the dialog opens
        // with the new values.
        Radio177364.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
