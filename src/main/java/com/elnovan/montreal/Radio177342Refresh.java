/*
 * Runnable that fills the track info fields of the given Radio177342 from the AudioItem alone,
 * blanking artist, album, year and Shoutcast, then shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177342Refresh
    implements Runnable
{

    @Override
    public final void run()
    {
        outter.removeDialog(3);
        outter.resetTrackInfoView();
        // Unlike the track info callback, the display update runs here before any field is
        // assigned.
        outter.updateTrackInfoDisplay();
        outter.trackInfoTitle = item.title;
        outter.trackInfoArtist = "";
        outter.trackInfoAlbum = "";
        outter.trackInfoYear = "";
        outter.trackInfoShoutcast = "";
        outter.trackInfoDescription = item.description;
        outter.refreshTrackInfoFields();
        outter.showingTrackInfo = true;
        outter.showDialog(2);
    }

    final AudioItem item;

    Radio177342Refresh(Radio177342 outter, AudioItem item)
    {
        this.outter = outter;
        this.item = item;
    }
    
    // Outer instance
    private final Radio177342 outter;
}
