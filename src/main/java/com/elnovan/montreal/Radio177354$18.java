/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177354$18 implements Runnable {
    /* synthetic */ Radio177354 this$0;
    
    Radio177354$18(final Radio177354 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
