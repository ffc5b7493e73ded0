/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast over the owner.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177360$18 implements Runnable {

    final Radio177360 owner;

    Radio177360$18(Radio177360 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
