/*
 * Fallback that opens dialog 2 with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields.
 */
package com.elnovan.montreal;

final class Radio177352$17 implements Runnable {
	final Radio177352 radio;
	final AudioItem item;

	Radio177352$17(Radio177352 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetInfoState();
		// Unlike the TrackInfoCallback path, the panel is applied before the fields are filled and
		// before showingTrackInfo is set.
		this.radio.applyTrackInfoPanel();
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.refreshInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
