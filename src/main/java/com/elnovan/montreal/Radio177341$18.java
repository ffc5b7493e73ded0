/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string in its
 * place.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177341$18
	implements Runnable {
	final Radio177341 this$0;

	Radio177341$18(Radio177341 radio177341) {
		this$0 = radio177341;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
