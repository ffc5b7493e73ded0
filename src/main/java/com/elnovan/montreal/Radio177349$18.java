/*
 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
package com.elnovan.montreal;

import android.widget.Toast;

// Handles an error in gathering the track info.
final class TrackInfoErrorToastTask
        implements Runnable {

    TrackInfoErrorToastTask(Radio177349 playerActivity) {
        owner = playerActivity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio177349 owner;
}
