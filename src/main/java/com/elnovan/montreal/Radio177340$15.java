/*
 * Listener for one AudioItem: a loaded TrackInfo2 is shown through the radio, and status codes -3
 * or -1 store the URL as lastCheckedUrl.
 */
package com.elnovan.montreal;

final class Radio177340$15 implements StreamInfoTask.TrackLoadListener {
	
	final Radio177340 radio;
	final AudioItem item;
	
	Radio177340$15(final Radio177340 aRadio, final AudioItem anItem) {
		radio= aRadio;
		item= anItem;
	}
	
	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
        radio.displayTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onStatus(final String url, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			radio.lastCheckedUrl = url;
		}
	}
	
}
