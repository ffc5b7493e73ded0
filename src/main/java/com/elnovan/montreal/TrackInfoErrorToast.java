/*
 * Runnable that removes dialog 3 from the Radio177353 owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio177353 owner;
	
	TrackInfoErrorToast(Radio177353 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
