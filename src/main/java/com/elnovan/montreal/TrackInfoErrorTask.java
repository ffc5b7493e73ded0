/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio177346 activity;

    TrackInfoErrorTask(Radio177346 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }
}
