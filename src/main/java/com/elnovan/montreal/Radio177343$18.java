package com.elnovan.montreal;

import android.widget.Toast;

// Closes the progress dialog and tells the user that track info could not be fetched
final class Radio177343$18 implements Runnable {
	final Radio177343 this$0;

	Radio177343$18(Radio177343 paramRadio177343) {
		this$0 = paramRadio177343;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before the toast so it does not stay open after the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
