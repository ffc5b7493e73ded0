/*
 * Handles the tags read for one AudioItem: it removes dialog 3, fills the owner's track-info
 * fields from the item's title and description and from the tags, then sets showingTrackInfo and
 * shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177350$16 implements AudioTagsListener {

  final Radio177350 owner;
  final AudioItem item;

  Radio177350$16(Radio177350 radio177350, AudioItem audioitem) {
    owner = radio177350;
    item = audioitem;
  }

  @Override
  public final void onAudioTags(AudioTags audiotags1) {
    owner.removeDialog(3);
    Radio177350.access$5200(owner);
    owner.trackInfoTitle = item.title;
    // When tags are null, artist, album and year are set to empty strings rather than null.
    if (audiotags1 != null) {
      owner.trackInfoArtist = audiotags1.artist;
      owner.trackInfoAlbum = audiotags1.album;
      owner.trackInfoYear = audiotags1.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio177350.access$5000(owner);
    owner.showingTrackInfo = true;
    Radio177350.access$5400(owner);
    owner.showDialog(2);
  }
}
