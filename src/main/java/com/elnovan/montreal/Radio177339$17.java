/*
 * Runnable for showing an item without track info: it removes dialog 3, keeps only the item's
 * title and description, and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177339$17 implements Runnable {
	final Radio177339 radio;
	final AudioItem item;
	
	Radio177339$17(Radio177339 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio177339.access$5200(radio);
		// Unlike the track-info callback, this accessor runs here before the info fields are set.
		Radio177339.access$5400(radio);

		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		Radio177339.access$5000(radio);
		radio.showingTrackInfo = true;

		// show it here, after everything was set
		radio.showDialog(2);
	}
}
