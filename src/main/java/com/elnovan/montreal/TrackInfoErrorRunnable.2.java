/*
 * Dismisses dialog 3 on the radio and shows a long toast saying track info could not be obtained.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio177365 radio;
    
    TrackInfoErrorRunnable(Radio177365 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
