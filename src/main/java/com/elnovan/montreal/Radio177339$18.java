/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177339$18 implements Runnable {
	final Radio177339 radio;
	
	Radio177339$18(Radio177339 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
