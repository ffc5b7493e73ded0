/*
 * Runnable that closes dialog 3 on the given Radio177342 and shows a toast saying that track info
 * could not be fetched.
 */
package com.elnovan.montreal;

import android.widget.Toast;

/**
 * Show error on Track info refresh
 *
 */

final class Radio177342ErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        outter.removeDialog(3);
        Toast.makeText(outter, R.string.unable_to_get_track_info, 1).show();
    }

    Radio177342ErrorToast(Radio177342 outter)
    {
        this.outter = outter;
    }

    // Outer instance
    private final Radio177342 outter;
}
