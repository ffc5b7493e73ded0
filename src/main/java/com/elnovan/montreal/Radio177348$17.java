package com.elnovan.montreal;

/**
 * Shows the track info dialog with only the audio item's own information.
 */
final class ShowTrackInfoRunnable implements Runnable {

	/**
	 * ref to the item whose information we are going to show
	 */
	private final AudioItem audioItem;
	final Radio177348 radio;

	ShowTrackInfoRunnable(Radio177348 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/**
	 * Let's display this information.
	 */
	@Override
	public final void run() {
		// Same display as a failed track info lookup, but without trying a lookup: only the item's
		// own title and description are shown.
		radio.removeDialog(3); // track info loading progress dialog

		radio.stopProgressIndicator();
		radio.setMarqueeOn();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.setAlbumArtImage();
		radio.showingTrackInfo = true;
		radio.showDialog(2); // track info dialog
	}

}
