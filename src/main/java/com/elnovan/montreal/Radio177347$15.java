/*
 * Callback for a track-info task that hands each successful result, with its item, to
 * Radio177347.showTrackInfo.
 */
package com.elnovan.montreal;

final class Radio177347$15 implements NowPlayingInfoTask.Callback {

    Radio177347$15(Radio177347 radio177347, AudioItem item) {
        this.radio = radio177347;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Radio177347.showTrackInfo(radio, item, trackInfo2);
    }

    @Override
    public final void onTrackInfoError(String html, int errorCode) {
        // Only error codes -3 and -1 store the HTML; other codes are ignored, and lastBadHtml
        // keeps its earlier value.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    final Radio177347 radio;
    final AudioItem item;
}
