/*
 * Shows dialog 2 for an item without fetched details: artist, album, year and the Shoutcast field
 * are set to empty strings, and only the item's title and description are filled.
 */
package com.elnovan.montreal;

// Shows the Track Info dialog without fetched details
final class Radio177343$17 implements Runnable {
	final Radio177343 this$0;
	private final AudioItem val$item;

	Radio177343$17(Radio177343 paramRadio177343, AudioItem paramAudioItem) {
		this$0 = paramRadio177343;
		val$item = paramAudioItem;

	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio177343.access$5200(this$0);
		// Unlike the callback in Radio177343$16, access$5400 runs here before the fields are
		// filled.
		Radio177343.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoAlbum = (this$0.trackInfoYear = this$0.trackInfoArtist = "");
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio177343.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
