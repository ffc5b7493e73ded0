/*
 * Shows track info using only the title and description of val$item and blanks every other field;
 * unlike Radio177369$16, it starts position updates before the fields are filled.
 */
package com.elnovan.montreal;

final class Radio177369$17
implements Runnable
{
 final Radio177369 this$0;
 final AudioItem val$item;

 Radio177369$17(Radio177369 radio, AudioItem item)
 {
   this.this$0 = radio;
   this.val$item = item;
 }
 
 @Override
 public final void run()
 {
   this.this$0.removeDialog(3);
   
   this.this$0.stopSpinningTrackPosButton();
   
   this.this$0.startTrackPosUpdates();
   
   this.this$0.trackInfoTitle = this.val$item.title;
   this.this$0.trackInfoArtist = "";
   this.this$0.trackInfoAlbum = "";
   this.this$0.trackInfoYear = "";
   this.this$0.trackInfoShoutcast = "";
   
   this.this$0.trackInfoDescription = this.val$item.description;
   
   // closeEnoughTrackInfo runs only after every field has been set, the same order as the callback
   // path.
   this.this$0.closeEnoughTrackInfo();
   
   this.this$0.showingTrackInfo = true;
   this.this$0.showDialog(2);
 }
}
