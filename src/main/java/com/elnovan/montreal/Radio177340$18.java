/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177340$18 implements Runnable {
	
	final Radio177340 radio;
	
	Radio177340$18(final Radio177340 aRadio) {
		radio= aRadio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
