/*
 * Fills the track-info fields of the Radio177362 instance when a lookup for one AudioItem
 * completes. Title and description come from the item, artist, album and year come from the result
 * or become empty strings when it is null, and the shoutcast text is blanked. The pending task and
 * track are then cleared and dialog 3 is swapped for dialog 2.
 */
package com.elnovan.montreal;

final class Radio177362TrackLoadCallback implements TrackInfoCallback {
    final Radio177362              	radio;
    final AudioItem 				item;

    Radio177362TrackLoadCallback(Radio177362 streamInfoApp, AudioItem task) {
        radio = streamInfoApp;
        item = task;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingTrack = null;

        radio.trackInfoTitle = item.title;

        if(result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;


        radio.showDialog(2);
    }
}
