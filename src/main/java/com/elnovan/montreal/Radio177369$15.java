/*
 * Passes loaded track info for val$item to this$0.showTrackInfo; on a load error it stores the
 * failing track URL in this$0.lastBadPage, but only for error types -3 and -1.
 */
package com.elnovan.montreal;

final class Radio177369$15
implements TrackInfoLoader.TrackLoadListener
{
 final Radio177369 this$0;
 final AudioItem val$item;

 Radio177369$15(Radio177369 radio, AudioItem item)
 {
   this.this$0 = radio;
   this.val$item = item;
 }
 
 @Override
 public final void onTrackInfo(TrackInfo2 trackInfo)
 {
   this.this$0.showTrackInfo(this.val$item, trackInfo);
 }
 
 @Override
 public final void onTrackLoadError(String trackUrl, int errorType)
 {
   if ((errorType == -3) || (errorType == -1))
   {
     this.this$0.lastBadPage = trackUrl;
   }
 }
}
