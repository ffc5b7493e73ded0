/*
 * Runnable that shows track info for one AudioItem without any lookup result. It closes dialog 3,
 * keeps only the item's title and description, blanks the other fields, then shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177341$17
	implements Runnable {
	final Radio177341 this$0;
	final AudioItem val$a;

	Radio177341$17(Radio177341 radio177341, AudioItem audioitem) {
		this$0 = radio177341;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.showCoverArt();
		this$0.showingTrackInfo = true;
		this$0.setTrackInfoFields();
		this$0.showDialog(2);
	}
}
