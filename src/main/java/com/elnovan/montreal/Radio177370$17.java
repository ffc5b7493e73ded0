/*
 * Fallback for one audio item that shows dialog 2 with only the item's title and description,
 * blanking the other fields; unlike Radio177370$16, it calls access$5400 before filling them.
 */
package com.elnovan.montreal;

final class Radio177370$17 implements Runnable {

	final Radio177370 owner;

	private final AudioItem item;

	Radio177370$17(Radio177370 radio, AudioItem audioitem) {
		super();
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio177370.access$5200(owner);
		Radio177370.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio177370.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
