/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177368$18 implements Runnable {
  final Radio177368 radio;

  Radio177368$18(Radio177368 radio) {
    this.radio = radio;
	}

	@Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
