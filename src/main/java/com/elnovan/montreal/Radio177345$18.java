package com.elnovan.montreal;

import android.widget.Toast;

/**
 * Called if we can't figure the track info
 */
final class Radio177345$18 implements Runnable {
    final Radio177345 outer;

	Radio177345$18(Radio177345 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a toast instead of the info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
