/*
 * Passes a loaded track, paired with its AudioItem, to the owner's handleTrackLoaded, and records
 * load failures.
 */
package com.elnovan.montreal;

final class TrackLoadHandler implements TrackLoadListener {
  final AudioItem item;
  
  TrackLoadHandler( final Radio177371 receiver, final AudioItem loadItem) {
    owner = receiver;
    item = loadItem;
  }
  
  @Override
  public final void onTrackLoaded(final TrackInfo2 trackInfo2) {
    owner.handleTrackLoaded(item, trackInfo2);
  }
  
  @Override
  public final void onTrackLoadError(final String filename, final int errorCode) {
    // Only error codes -3 and -1 store the filename in lastFailedUrl; any other code leaves it
    // unchanged.
    if((errorCode==-3) || (errorCode==-1))
      owner.lastFailedUrl = filename;
  }
  
  private final Radio177371 owner;
}
