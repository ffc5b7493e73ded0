/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast; a
 * duration of 1 equals Toast.LENGTH_LONG.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177359$18 implements Runnable
{
    final Radio177359 activity;

    Radio177359$18(Radio177359 radio177359)
    {
        activity = radio177359;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, com.elnovan.montreal.R.string.unable_to_get_track_info, 1).show();
    }
}
