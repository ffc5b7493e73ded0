/*
 * Listener bound to one radio and audio item: loaded track info goes with that item to a
 * Radio177339 accessor.
 */
package com.elnovan.montreal;

final class Radio177339$15 implements StreamInfoTask.TrackLoadListener {
	final Radio177339 radio;
	final AudioItem item;
	
	Radio177339$15(Radio177339 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		Radio177339.access$3100(radio, item, trackInfo);
	}

	@Override
	public final void onLoadFailed(String html, int responseCode) {
		// Only response codes -1 and -3 keep the failed HTML on the radio; other failures are
		// ignored.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
