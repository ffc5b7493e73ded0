/*
 * Callback that fills the radio's track info fields from a loaded TrackInfo plus the item's own
 * title and description. It then marks track info as showing and opens dialog 2.
 */
package com.elnovan.montreal;

final class Radio177368$16 implements TrackInfoCallback {
  final Radio177368 radio;
  final AudioItem item;

  Radio177368$16(Radio177368 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
	}

	@Override
  public final void onTrackInfo ( final TrackInfo trackInfo )
  {
    radio.removeDialog(3);
    Radio177368.access$5200(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio177368.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio177368.access$5400(radio);
    radio.showDialog(2);
  }
}
