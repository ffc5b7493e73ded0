/*
 * Track-load listener bound to one owner and one audio item: a loaded track is passed with the
 * item to access$3100, and for error codes -3 and -1 the HTML is kept in lastBadHtml.
 */
package com.elnovan.montreal;

final class Radio177370$15 implements StreamInfoTask.TrackLoadListener {

  final Radio177370 owner;

  private final AudioItem item;

  Radio177370$15(Radio177370 radio, AudioItem audioitem) {
      super();
      owner = radio;
      item = audioitem;
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 track) {
      Radio177370.access$3100(owner, item, track);
  }

  @Override
  public final void onError(String html, int errorCode) {
      // Only keep the response for these two error codes
      if (errorCode == -3 || errorCode == -1)
          owner.lastBadHtml = html;


  }

}
