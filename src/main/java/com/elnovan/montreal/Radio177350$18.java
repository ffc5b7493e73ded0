/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info toast.
 */
package com.elnovan.montreal;

import android.widget.Toast;

final class Radio177350$18 implements Runnable {

  final Radio177350 owner;

  Radio177350$18(Radio177350 radio177350) {
    owner = radio177350;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
    toast.show();
  }
}
