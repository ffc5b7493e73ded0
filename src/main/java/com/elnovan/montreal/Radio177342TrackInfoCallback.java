/*
 * Closes dialog 3 and fills the track info fields of the given Radio177342 from the fetched
 * TrackInfo, taking title and description from the AudioItem, then shows dialog 2.
 */
package com.elnovan.montreal;

/**
 * Shows the track info dialog once the track info has been fetched
 */

final class Radio177342TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outter.removeDialog(3);
        outter.resetTrackInfoView();
        outter.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null)
        {
            outter.trackInfoArtist = trackInfo.artist;
            outter.trackInfoAlbum = trackInfo.album;
            outter.trackInfoYear = trackInfo.year;
        } else
        {
            outter.trackInfoArtist = "";
            outter.trackInfoAlbum = "";
            outter.trackInfoYear = "";
        }
        outter.trackInfoShoutcast = "";
        outter.trackInfoDescription = item.description;
        outter.refreshTrackInfoFields();
        outter.showingTrackInfo = true;
        // The display update runs only after every field is assigned and refreshed.
        outter.updateTrackInfoDisplay();
        outter.showDialog(2);
    }

    final AudioItem item;

    Radio177342TrackInfoCallback(Radio177342 outter, AudioItem item)
    {
        this.outter = outter;
        this.item = item;
    }
    // Outer instance
    private final Radio177342 outter;
}
