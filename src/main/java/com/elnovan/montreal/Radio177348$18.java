package com.elnovan.montreal;

import android.widget.Toast;

/**
 * display Toast telling user we couldn't get track info
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio177348 radio;

	TrackInfoErrorRunnable(Radio177348 radio) {
		this.radio = radio;
	}

	/**
	 * do the displaying here (on gui thread)
	 */
	@Override
	public final void run() {
		// Only the progress dialog is closed; the track info fields on the radio are left as they
		// were.
		radio.removeDialog(3); // track info loading progress dialog
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}

}
