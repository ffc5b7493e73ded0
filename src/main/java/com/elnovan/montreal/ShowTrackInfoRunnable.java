package com.elnovan.montreal;

/**
 * Runnable that shows the audio item's own title and description when no track info was fetched.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio177364 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio177364 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // stop progress bar
        radio.removeDialog(3);

        // clear the loading state
        Radio177364.clearTrackInfoLoading(radio);

        // prepare the track info dialog
        Radio177364.prepareTrackInfoDialog(radio);

        radio.trackInfoTitle = item.title;
        // These fields are blanked so that info from a previous track is not shown with this item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // refresh the views
        Radio177364.refreshTrackInfoViews(radio);

        // show dialog
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
