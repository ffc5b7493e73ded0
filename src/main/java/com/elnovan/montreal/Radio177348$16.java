package com.elnovan.montreal;

/**
 * Receives the loaded track info and shows the track info dialog.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	/**
	 * the item whose information we are going to (attempt to) load
	 */
	private final AudioItem audioItem;
	/**
	 * ref to the radio for which we'll load the trackinfo
	 */
	final Radio177348 radio;

	/**
	 * set the radio and the item whose track info we are loading
	 * @param radio the radio whose display will be updated
	 * @param audioItem the item whose information we will load
	 */
	TrackInfoLoadCallback(Radio177348 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}


	/**
	 * the track info callback
	 * @param trackInfo the information returned, or null
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The progress dialog is removed first so it cannot stay on screen over the track info
		// dialog.
		radio.removeDialog(3); // track info loading progress dialog

		radio.stopProgressIndicator();

		radio.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// Empty strings replace the previous item's values, so a failed lookup never shows
			// stale artist, album or year.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.setAlbumArtImage();
		radio.showingTrackInfo = true;
		radio.setMarqueeOn();
		// The album art and marquee are set up before the dialog is shown.
		radio.showDialog(2); // track info dialog
	}}
