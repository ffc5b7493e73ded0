package com.elnovan.montreal;

/**
 * Callback for stream track info
 */
final class Radio177345$15 implements StreamInfoTask.TrackLoadListener {
    final Radio177345 outer;
	final AudioItem item;

	Radio177345$15(Radio177345 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info2) {
		// Forwards the loaded info to the outer activity together with the item it was requested
		// for.
		Radio177345.access$3100(outer, item, info2);
	}

	@Override
	public final void onResponse(String html, int response) {
		// keep the html for these response codes
		if (response == -3 || response == -1 ) {
			outer.lastBadHtml = html;
		}
	}
}
