/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info was
 * unavailable.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177358$18 implements Runnable {
    final Radio177358 activity;

    Radio177358$18(Radio177358 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
