/*
 * Passes a loaded TrackInfo2 together with the item from construction to showTrackInfo. On error
 * codes -1 and -3 only, it keeps the error text in lastBadHtml and ignores any other code.
 */
package com.elnovan.montreal;

final class StreamInfoListener implements StreamInfoTask.TrackLoadListener {
	final Radio177366 this$0;
	final AudioItem val$a;

	StreamInfoListener(Radio177366 radio177366, AudioItem item) {
		this$0 = radio177366;
		val$a = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(val$a, trackinfo2);
	}

	@Override
	public final void onError(String s, int code) {
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
