/*
 * Shows track info for one AudioItem without looked-up details: title and description come from
 * the item, the other fields are cleared, and dialog 3 is replaced by dialog 2.
 */
package com.elnovan.montreal;

final class Radio177340$17 implements Runnable {
	
	final Radio177340 radio;
	final AudioItem item;
	
	Radio177340$17(final Radio177340 aRadio, final AudioItem anItem) {
		radio= aRadio;
		item= anItem;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.removeErrorNotification();
		radio.inflateTrackInfoView();
        radio.trackInfoTitle= item.title;
        radio.trackInfoArtist= "";
        radio.trackInfoAlbum= "";
        radio.trackInfoYear= "";
        radio.trackInfoShoutcast= "";
        radio.trackInfoDescription= item.description;
		radio.showTrackInfoNotification();
		radio.showingTrackInfo= true;
		radio.showDialog(2);
	}
	
}
