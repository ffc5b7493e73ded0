/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that track info
 * could not be fetched.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177352$18 implements Runnable {
	final Radio177352 radio;

	Radio177352$18(Radio177352 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
