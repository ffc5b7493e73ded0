/*
 * Shows track info for an AudioItem using only its own title and description, with artist, album,
 * year and shoutcast blanked. It then flags the owning Radio177371 as showing track info and opens
 * dialog 2.
 */
package com.elnovan.montreal;

final class BasicTrackInfoRunnable implements Runnable {
  final AudioItem item;
  
  BasicTrackInfoRunnable(final Radio177371 receiver, final AudioItem trackInfoItem) {
    owner = receiver;
    item = trackInfoItem;
  }
  
  /**
   * Displays the track info using only the item's own title and description.
   */
  @Override
  public void run() {
    owner.removeDialog(3);
    owner.clearTrackInfoBuffers();
    owner.refreshTrackInfo();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // All six fields are assigned before this call.
    owner.setTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
  private final Radio177371 owner;
}
