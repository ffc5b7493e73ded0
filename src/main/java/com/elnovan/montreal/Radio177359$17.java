/*
 * Runnable that shows track info for one item without any looked-up data: it removes dialog 3,
 * clears and resumes album art, fills only the title and description, empties the other fields,
 * and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177359$17 implements Runnable
{
    final Radio177359 activity;
    final AudioItem item;

    Radio177359$17(Radio177359 radio177359, AudioItem audioitem)
    {
        activity = radio177359;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearAlbumArt();
        activity.resumeAlbumArt();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoDetails();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
