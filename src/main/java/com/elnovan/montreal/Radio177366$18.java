/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long Toast.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177366$18 implements Runnable {
	final Radio177366 this$0;

	Radio177366$18(Radio177366 radio177366) {
		this$0 = radio177366;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
