package com.elnovan.montreal;

import android.widget.Toast;

/**
 * A task that reports a failure to get track information.
 */
final class Radio177351$18 implements Runnable {

    // A reference to the object that created this task.
    final Radio177351 radio;

    /**
     * Creates a new instance.
     */
    Radio177351$18(Radio177351 radioRef) {

        super();
        radio = radioRef;

    }

    /**
     * Reports that an error occurred.
     */
    @Override
    public final void run() {

        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
