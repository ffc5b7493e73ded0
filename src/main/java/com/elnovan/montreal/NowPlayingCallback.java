package com.elnovan.montreal;

/**
 * Receives the track info looked up for an audio item.
 */
final class NowPlayingCallback implements NowPlayingInfoTask.Callback {
    final Radio177364 radio;
    final AudioItem item;

    NowPlayingCallback(final Radio177364 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        Radio177364.showTrackInfo(radio, item, trackInfo);
    }

    /** {@inheritDoc} */
    @Override
    public final void onPageLoaded(String html, int trackInfoSetting) {
        // Only these two settings keep the returned page on the radio; every other value ignores
        // it.
        if (trackInfoSetting == -3 ||
                trackInfoSetting == -1) {
            // keep the returned html
            radio.lastBadHtml = html;
        }
    }
}
