/*
 * Failure path for Audio553040's track info lookup: run removes dialog 3, then shows the
 * unable_to_get_track_info toast, leaving the trackInfo fields untouched.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553040_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio553040 audio;

  Audio553040_TrackInfoErrorRunnable(Audio553040 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG, the longer display duration.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
