package com.elnovan.montreal;

/**
 * Receives the now-playing information fetched for an audio item.
 */
final class NowPlayingCallback implements NowPlayingInfoTask.Callback {
	/**
	 * The item whose information we need to get.
	 */
	private final AudioItem audioItem;
	/**
	 * a ref to the radio in which this item is running
	 */
	final Radio177348 radio;

	/**
	 * takes a ref to the audio item whose information we will collect
	 * @param audioItem the audio item about which we want information
	 * @param radio also needs a ref to the radio attached to
	 */
	NowPlayingCallback(Radio177348 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/**
	 * NowPlayingInfoTask's callback
	 * @param trackInfo the result returned by the task
	 */
	@Override
	public final void onNowPlayingInfo(NowPlayingInfo trackInfo) {
		radio.startTrackInfoDialog(audioItem, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Bad HTML is kept on the radio only for these two codes; other errors are ignored.
		final int BAD_HTML = -3;
		final int ERROR = -1;

		if (errorCode == BAD_HTML || errorCode == ERROR) {
			radio.lastBadHtml = badHtml;
		}
	}}
