/*
 * Shows the item's title and description with empty artist, album, year and stream fields: it
 * clears the pending load, resets the scroll offset, closes dialog 3, then opens dialog 2.
 */
package com.elnovan.montreal;

final class Radio177372ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio177372 radio;

	Radio177372ShowInfoRunnable(final Radio177372 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.loadTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
