/*
 * Receives a TrackInfo, closes dialog 3 and fills the owner's track-info fields before opening
 * dialog 2. Title and description always come from the AudioItem, and artist, album and year come
 * from the TrackInfo.
 */
package com.elnovan.montreal;

final class TrackInfoHandler implements TrackInfoCallback {
  
  TrackInfoHandler( final Radio177371 receiver, final AudioItem trackInfoItem) {
    owner = receiver;
    item = trackInfoItem;
  }
  
  /**
   * Receives the callback with the track info.
   */
  @Override
  public void onTrackInfo(final TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfoBuffers();
      
    owner.trackInfoTitle = item.title;
    if(null != trackInfo) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.setTrackInfo();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfo();
      
    owner.showDialog(2);
  }
  
  private final Radio177371 owner;
  private final AudioItem item;
}
