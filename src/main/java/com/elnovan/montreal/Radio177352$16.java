/*
 * Callback that fills the radio's track fields from a loaded TrackInfo and the captured item, then
 * swaps dialog 3 for dialog 2.
 */
package com.elnovan.montreal;

final class Radio177352$16 implements TrackInfoCallback {
	final Radio177352 radio;
	final AudioItem item;

	Radio177352$16(Radio177352 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.resetInfoState();
		this.radio.trackTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blank and only the
		// item's title and description shown.
		if (trackInfo != null) {
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackAlbum = trackInfo.album;
			this.radio.trackYear = trackInfo.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.refreshInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.applyTrackInfoPanel();
		this.radio.showDialog(2);
	}
}
