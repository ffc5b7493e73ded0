/*
 * Callback that removes dialog 3, fills the radio's info fields from the item and the returned
 * track info, then shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177339$16 implements TrackInfoCallback {
	final Radio177339 radio;
	final AudioItem item;
	
	Radio177339$16(Radio177339 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		Radio177339.access$5200(radio);
		
		radio.infoTitle = item.title;
		// A null track info still shows the dialog, with artist, album and year blanked to empty
		// strings.
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		}
		else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		// The Shoutcast field is cleared whether or not track info arrived.
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		Radio177339.access$5000(radio);
		radio.showingTrackInfo = true;
		
		Radio177339.access$5400(radio);

		// show it here, after everything was set
		radio.showDialog(2);
	}
}
