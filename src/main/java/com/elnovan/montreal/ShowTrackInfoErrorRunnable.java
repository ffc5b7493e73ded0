package com.elnovan.montreal;

import android.widget.Toast;

/**
 * Runnable that removes the progress dialog and tells the user that no track info could be found.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
    final Radio177364 radio;

    ShowTrackInfoErrorRunnable(final Radio177364 radio) {
        this.radio = radio;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // stop progress bar
        radio.removeDialog(3);

        // tell user we were unable to find track info
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
