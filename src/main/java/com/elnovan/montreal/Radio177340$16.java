/*
 * Callback for one AudioItem that replaces dialog 3 with dialog 2 after filling the radio's
 * track-info fields from the TrackInfo, with empty artist, album and year when it is null, and the
 * title and description always taken from the item.
 */
package com.elnovan.montreal;

final class Radio177340$16 implements TrackInfoCallback {
	
	final Radio177340 radio;
	final AudioItem item;
	
	Radio177340$16(final Radio177340 aRadio, final AudioItem anItem) {
		radio= aRadio;
		item= anItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.removeErrorNotification();
        radio.trackInfoTitle= item.title;
        if (trackInfo != null) {
	        radio.trackInfoArtist= trackInfo.artist;
	        radio.trackInfoAlbum= trackInfo.album;
	        radio.trackInfoYear= trackInfo.year;
        } else {
	        radio.trackInfoArtist= "";
	        radio.trackInfoAlbum= "";
	        radio.trackInfoYear= "";
        }
        radio.trackInfoShoutcast= "";
        radio.trackInfoDescription= item.description;
        radio.showTrackInfoNotification();
        radio.showingTrackInfo= true;
        radio.inflateTrackInfoView();
        radio.showDialog(2);
	}
	
}
