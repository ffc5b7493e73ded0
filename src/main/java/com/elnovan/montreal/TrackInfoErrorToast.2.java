package com.elnovan.montreal;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  
  TrackInfoErrorToast(final Radio177371 receiver) {
    owner = receiver;
  }
  
  /**
   * Closes the progress dialog and reports that the track info could not be obtained.
   */
  @Override
  public void run() {
    // Closes dialog 3 so it is not left open when only the toast appears.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  private final Radio177371 owner;
}
