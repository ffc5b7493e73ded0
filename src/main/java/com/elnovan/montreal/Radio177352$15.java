/*
 * Listener for one audio item's track lookup: it forwards loaded info to the radio's showTrackInfo
 * and, for error types -3 and -1 only, keeps the failing snippet in radio.lastBadHtml.
 */
package com.elnovan.montreal;

final class Radio177352$15 implements StreamInfoTask.TrackLoadListener {
	final Radio177352 radio;
	final AudioItem item;

	Radio177352$15(Radio177352 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onLoadError(String badSnippet, int errorType) {
		if (errorType == -3 || errorType == -1) {
			this.radio.lastBadHtml = badSnippet;
		}
	}
}
