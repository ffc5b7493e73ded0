/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177347$18 implements Runnable {

    Radio177347$18(Radio177347 radio177347) {
        super();
        this.radio = radio177347;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio177347 radio;
}
