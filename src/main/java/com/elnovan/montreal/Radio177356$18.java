/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast,
 * using the radio as its Context.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177356$18 implements Runnable {
	final private Radio177356 radio;
    Radio177356$18(Radio177356 radio) {
      this.radio = radio;
    }

    @Override
	public final void run() {
	  	radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
