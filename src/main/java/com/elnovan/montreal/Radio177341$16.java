/*
 * Callback that fills the activity's track-info fields for one AudioItem and then closes dialog 3
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the result, or are blank when it is null.
 */
package com.elnovan.montreal;

final class Radio177341$16 implements TrackInfoCallback {
	final Radio177341 this$0;
	final AudioItem val$a;

	Radio177341$16(Radio177341 radio177341, AudioItem audioitem) {
		this$0 = radio177341;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		// The fields are reset and set before setTrackInfoFields and showDialog run, so the dialog
		// shows this item's values.
		this$0.trackInfoTitle = val$a.title;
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
		this$0.showCoverArt();
		this$0.showingTrackInfo = true;
		this$0.setTrackInfoFields();
		this$0.showDialog(2);
	}
}
