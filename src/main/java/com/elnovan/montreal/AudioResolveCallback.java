/*
 * Passes now-playing lookup results for one fixed AudioItem back to its Radio177353 owner, which
 * displays the info and keeps the returned page only for the two listed codes.
 */
package com.elnovan.montreal;

final class AudioResolveCallback implements NowPlayingInfoTask.Callback {
	final AudioItem item;
	final Radio177353 owner;
	
	AudioResolveCallback(Radio177353 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo2 info) {
		owner.showInfo(item, info);
	}
	
	@Override
	public final void onStatus(String html, int code) {
		// Only these result codes keep the returned page
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
