/*
 * Once track info arrives, removes dialog 3, stops the spinning button and fills the trackInfo
 * fields of this$0 from val$item and trackInfo, then starts position updates and shows dialog 2.
 */
package com.elnovan.montreal;

final class Radio177369$16
implements TrackInfoCallback
{
 final Radio177369 this$0;
 final AudioItem val$item;

 Radio177369$16(Radio177369 radio, AudioItem item)
 {
   this.this$0 = radio;
   this.val$item = item;
 }
 
 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
 {
   this.this$0.removeDialog(3);
   
   this.this$0.stopSpinningTrackPosButton();
   
   this.this$0.trackInfoTitle = this.val$item.title;
   // A null trackInfo blanks artist, album and year, so values from an earlier track are not kept.
   if (trackInfo != null)
   {
     this.this$0.trackInfoArtist = trackInfo.artist;
     this.this$0.trackInfoAlbum = trackInfo.album;
     this.this$0.trackInfoYear = trackInfo.year;
   }
   else
   {
     this.this$0.trackInfoArtist = "";
     this.this$0.trackInfoAlbum = "";
     this.this$0.trackInfoYear = "";
   }
   this.this$0.trackInfoShoutcast = "";
   this.this$0.trackInfoDescription = this.val$item.description;
   
   this.this$0.closeEnoughTrackInfo();
   
   this.this$0.showingTrackInfo = true;
   
   this.this$0.startTrackPosUpdates();
   
   this.this$0.showDialog(2);
 }
}
