/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track-info field of the Radio177362 instance unchanged.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class ClearTrackRunnable implements Runnable {
    final Radio177362 radio;

    ClearTrackRunnable(Radio177362 streamInfoApp) {
        radio = streamInfoApp;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
