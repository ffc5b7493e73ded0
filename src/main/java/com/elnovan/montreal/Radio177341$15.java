/*
 * Listener for one AudioItem's track lookup. A result is passed to the activity's showTrackInfo
 * together with that item. Error codes -3 and -1 keep their message text in lastBadHtml, and other
 * codes are ignored.
 */
package com.elnovan.montreal;

final class Radio177341$15 implements StreamInfoTask.TrackLoadListener {
	final Radio177341 this$0;
	final AudioItem val$a;

	Radio177341$15(Radio177341 radio177341, AudioItem audioitem) {
		this$0 = radio177341;
		val$a = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(val$a, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
