/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177344$18 implements Runnable
{
	final Radio177344 radio;

	Radio177344$18(Radio177344 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
