/*
 * Closes dialog 3 on the radio screen and shows a long toast saying that track info could not be
 * fetched.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177372ToastRunnable implements Runnable {
	final Radio177372 radio;

	Radio177372ToastRunnable(final Radio177372 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
