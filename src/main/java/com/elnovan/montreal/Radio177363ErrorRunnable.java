/*
 * Posted when track info cannot be obtained: it removes dialog 3 on the owner and shows a long
 * error toast.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177363ErrorRunnable implements Runnable {
    final Radio177363 owner;

    Radio177363ErrorRunnable(Radio177363 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
