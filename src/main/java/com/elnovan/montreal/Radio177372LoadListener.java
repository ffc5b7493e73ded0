/*
 * Passes loaded track details for its item on to the Radio177372 screen, and records the source
 * URL when a load fails with code -3 or -1.
 */
package com.elnovan.montreal;

final class Radio177372LoadListener implements
		StreamInfoTask.TrackLoadListener {
	final AudioItem item;
	final Radio177372 radio;

	Radio177372LoadListener(final Radio177372 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String sourceUrl, final int code) {
		// Remember the source that failed with one of these codes
		if(code == -3 || code == -1) {
			radio.lastBadUrl = sourceUrl;
		}
	}
}
