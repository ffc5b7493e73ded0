/*
 * A track-load listener tied to one radio and audio item. It passes a loaded track with that item
 * to radio.showTrackInfo and keeps the returned page in radio.lastHtml only for loader statuses -3
 * and -1.
 */
package com.elnovan.montreal;

final class Radio177356$15 implements StreamInfoTask.TrackLoadListener {
	final private Radio177356 radio;
	final private AudioItem item;
    Radio177356$15(Radio177356 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
	public final void onTrackLoaded(final TrackInfo2 trackInfo) {
	  	radio.showTrackInfo(item, trackInfo);
    }

    @Override
	public final void onLoadStatus(final String html, final int loaderStatus) {
	  // keep the returned page for these loader statuses
	  if (loaderStatus == -3 || loaderStatus == -1)
		  radio.lastHtml = html;
    }
  }
