/*
 * Fills the outer activity's track-info fields when track info arrives. Title and description come
 * from the AudioItem given at construction, and the other fields come from the TrackInfo. It then
 * marks track info as showing and swaps dialog 3 for dialog 2.
 */
package com.elnovan.montreal;

/**
 * Callback for track info
 */
final class Radio177345$16 implements TrackInfoCallback {
	final Radio177345 outer;
	final AudioItem item;

	Radio177345$16(Radio177345 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo futureTrackInfo) {
		outer.removeDialog(3);
		Radio177345.access$5200(outer);
		outer.trackInfoTitle = item.title;
		if (futureTrackInfo != null) {
			// populate the dialog details with the track info
			outer.trackInfoArtist = futureTrackInfo.artist;
			outer.trackInfoAlbum = futureTrackInfo.album;
			outer.trackInfoYear = futureTrackInfo.year;
		} else {
			// With no track info, these fields become empty strings rather than null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio177345.access$5000(outer);
		outer.showingTrackInfo = true;
        Radio177345.access$5400(outer);
		outer.showDialog(2);
	}
}
