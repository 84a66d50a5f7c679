package com.brirenex.lagutherain;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports the failure with a long toast. No info dialog is opened.
 */
final class TrackInfoErrorRunnable implements Runnable {

  private final Audio553004 audio;

  TrackInfoErrorRunnable(Audio553004 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Close the loading dialog
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
