/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177361$18 implements Runnable {
    final Radio177361 this$0;

    Radio177361$18(Radio177361 radio177361) {
        this.this$0 = radio177361;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
