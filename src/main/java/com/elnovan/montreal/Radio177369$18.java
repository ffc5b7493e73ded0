/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched, using this$0 as the
 * context.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177369$18
implements Runnable
{
 final Radio177369 this$0;

 Radio177369$18(Radio177369 radio)
 {
   this.this$0 = radio;
 }
 
 @Override
 public final void run()
 {
   this.this$0.removeDialog(3);
   
   Toast.makeText(this.this$0,
                   R.string.unable_to_get_track_info,
                   1).show();
 }
}
