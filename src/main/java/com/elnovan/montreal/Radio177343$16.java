/*
 * Fills the owner's track-info fields from a fetched TrackInfo plus the item's own title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.elnovan.montreal;

/** Fills the Track Info dialog from the fetched track info */
final class Radio177343$16 implements TrackInfoCallback {
	final Radio177343 this$0;
	private final AudioItem val$item;

	Radio177343$16(Radio177343 paramRadio177343, AudioItem paramAudioItem) {
		this$0 = paramRadio177343;
		val$item = paramAudioItem;

	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {

		this$0.removeDialog(3);

		Radio177343.access$5200(this$0);

		this$0.trackInfoTitle = val$item.title;

		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;

		} else {
			// A null result leaves artist, album and year as empty strings, so only the item's
			// title and description carry content.
			this$0.trackInfoArtist = (this$0.trackInfoAlbum = this$0.trackInfoYear = "");
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio177343.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio177343.access$5400(this$0);
		this$0.showDialog(2);
	}
}
