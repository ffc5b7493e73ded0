package com.elnovan.montreal;

/**
 * Fills the track fields from the lookup result and swaps dialog 3 for dialog 2.
 */
final class Radio177372InfoCallback implements
		TrackInfoCallback {
	final AudioItem item;
	final Radio177372 radio;

	Radio177372InfoCallback(final Radio177372 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.loadTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;

		// A null result clears artist, album and year so values from the previous track are not
		// shown.
		if(info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The track fields and the scroll offset are set first so dialog 2 opens with the new
		// values.
		radio.showDialog(2);
	}
}
