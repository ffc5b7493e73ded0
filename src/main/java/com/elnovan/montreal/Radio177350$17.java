/*
 * Runnable for an AudioItem without tags: it removes dialog 3, keeps only the item's title and
 * description, sets the other track-info fields to empty strings and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177350$17 implements Runnable {

  final Radio177350 owner;
  final AudioItem item;

  Radio177350$17(Radio177350 radio177350, AudioItem audioitem) {
    owner = radio177350;
    item = audioitem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio177350.access$5200(owner);
    Radio177350.access$5400(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio177350.access$5000(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
