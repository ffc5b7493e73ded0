package com.elnovan.montreal;

final class Radio177366$15 implements TrackInfoLoader.TrackLoadListener {
	final Radio177366 this$0;
	final AudioItem val$a;

	Radio177366$15(Radio177366 radio177366, AudioItem item) {
		this$0 = radio177366;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		Radio177366.access$3100(this$0, val$a, trackinfo2);
	}

	@Override
	public final void onError(String s, int code) {
		// Only codes -3 and -1 keep the response text; other errors are ignored.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
