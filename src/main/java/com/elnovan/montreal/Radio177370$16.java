/*
 * When track info arrives for one audio item, removes dialog 3, fills the owner's trackInfo fields
 * from the item and the result, marks the info as showing, and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177370$16 implements TrackInfoCallback {

	final Radio177370 owner;

	private final AudioItem item;

	Radio177370$16(Radio177370 radio, AudioItem audioitem) {
		super();
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio177370.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so dialog 2 still opens
		// with the item's title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio177370.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio177370.access$5400(owner);
		owner.showDialog(2);
	}
}
