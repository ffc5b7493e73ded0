/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177370$18 implements Runnable {

    final Radio177370 owner;

    Radio177370$18(Radio177370 radio) {
        super();
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
