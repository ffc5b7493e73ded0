/*
 * Runnable that opens dialog 2 showing only the item's title and description, after closing dialog
 * 3.
 */
package com.elnovan.montreal;

final class Radio177368$17 implements Runnable {
  final Radio177368 radio;
  final AudioItem item;

  Radio177368$17(Radio177368 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
	}

	@Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio177368.access$5200(radio);
    Radio177368.access$5400(radio);
    radio.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked so values left from a previous track are not
    // shown alongside this item.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio177368.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
