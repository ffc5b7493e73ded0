/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177355$18 implements Runnable
{
    final Radio177355 radio;

    Radio177355$18(Radio177355 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
