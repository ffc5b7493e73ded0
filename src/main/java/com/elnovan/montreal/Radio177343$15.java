/*
 * Passes a track loaded for one AudioItem to the owning Radio177343 through access$3100, and
 * stores a reported source in lastFetchedSource only for status codes -3 and -1.
 */
package com.elnovan.montreal;

/** Receives loaded track info */
final class Radio177343$15 implements StreamInfoTask.TrackLoadListener {
	final Radio177343 this$0;
	private final AudioItem val$item;

	Radio177343$15(Radio177343 paramRadio177343, AudioItem paramAudioItem) {
		this$0 = paramRadio177343;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 paramTrackInfo2) {
		Radio177343.access$3100(this$0, val$item, paramTrackInfo2);
	}

	@Override
	public final void onSourceStatus(String paramString, int paramInt) {

		if ((paramInt == -3) || (paramInt == -1))
			this$0.lastFetchedSource = paramString;

	}
}
