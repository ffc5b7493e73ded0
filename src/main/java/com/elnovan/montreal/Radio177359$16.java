/*
 * Callback that fills the track-info fields of a Radio177359 instance for one audio item, then
 * removes dialog 3 and shows dialog 2. Title and description come from the item. Artist, album and
 * year come from the info, or are empty when it is null, and the shoutcast field is cleared. The
 * details are set before the dialog is shown.
 */
package com.elnovan.montreal;

final class Radio177359$16 implements TrackInfoCallback
{
    final Radio177359 activity;
    final AudioItem item;

    Radio177359$16(Radio177359 radio177359, AudioItem audioitem)
    {
        activity = radio177359;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearAlbumArt();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoDetails();
        activity.showingTrackInfo = true;
        activity.resumeAlbumArt();
        activity.showDialog(2);
    }
}
