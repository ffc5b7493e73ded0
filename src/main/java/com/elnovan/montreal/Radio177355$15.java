/*
 * NowPlayingInfoTask callback that passes fetched track info to Radio177355.showTrackInfo for the
 * captured item, and records the failing page only for error codes -3 and -1.
 */
package com.elnovan.montreal;

final class Radio177355$15 implements NowPlayingInfoTask.Callback
{
    final Radio177355 radio;
    final AudioItem item;

    Radio177355$15(Radio177355 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 result) {
        Radio177355.showTrackInfo(this.radio, this.item, result);
    }

    @Override
    public final void onErrorMessage(final String lastBadPage, final int n) {
        if (n == -3 || n == -1) {
            this.radio.lastBadPage = lastBadPage;
        }
    }
}
