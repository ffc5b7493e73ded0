/*
 * Fills Radio177366's track-info fields when a result arrives, then shows dialog 2. The title and
 * description come from the item given at construction, while artist, album and year come from the
 * result.
 */
package com.elnovan.montreal;

final class TrackInfoListener implements TrackInfoCallback {
	final Radio177366 this$0;
	final AudioItem val$a;

	TrackInfoListener(Radio177366 radio177366, AudioItem item) {
		this$0 = radio177366;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		// Drops the references to the finished request and the item it was run for.
		this$0.infoTask = null;
		this$0.contextItem = null;
		this$0.trackInfoTitle = val$a.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		// The scroll position is reset to 0 before the dialog is shown.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
