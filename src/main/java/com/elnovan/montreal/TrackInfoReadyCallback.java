/*
 * Receives looked-up track info and shows it. The radio takes the item's title and description,
 * takes artist, album and year from the info or empty strings when it is null, and clears
 * shoutcast. Unlike FallbackTrackInfoRunnable, onTrackInfoReady runs after the fields are set,
 * just before dialog 2 opens.
 */
package com.elnovan.montreal;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio177365 radio;
    final AudioItem item;
    
    TrackInfoReadyCallback(Radio177365 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        Radio177365.beforeTrackInfoUpdate(radio);
        radio.trackInfoTitle = item.title;
        
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio177365.afterTrackInfoUpdate(radio);
        radio.showingTrackInfo = true;
        Radio177365.onTrackInfoReady(radio);
        radio.showDialog(2);
    }
}
