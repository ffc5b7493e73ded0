/*
 * A Runnable that removes dialog 3 and shows a Toast.LENGTH_LONG toast saying track info could not
 * be fetched.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class RadioTrackInfoError implements Runnable {
    final Radio177367 radio;

    RadioTrackInfoError(Radio177367 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
