/*
 * Listener for one audio item's track info load: a successful result is handed on with the
 * captured item, while a failed load only keeps the response text for some error codes.
 */
package com.elnovan.montreal;

final class Radio177368$15 implements TrackInfoLoader.TrackLoadListener {
  final Radio177368 radio;
  final AudioItem item;

  Radio177368$15(Radio177368 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
	}

	@Override
  public final void onTrackInfoLoaded ( final TrackInfo2 trackInfo )
  {
    // The item stored at construction goes along with the loaded info, so the result stays tied to
    // the track it was requested for.
    Radio177368.access$3100(radio, item, trackInfo);
  }

  @Override
  public final void onLoadError ( final String html, final int code )
  {
    // Keep the response for these two error codes
    if ((code == -3) || (code == -1))
      radio.lastBadHtml = html;
  }
}
