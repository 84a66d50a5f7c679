/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553043_TrackInfoErrorRunnable implements Runnable {
  final Audio553043 outer;

  Audio553043_TrackInfoErrorRunnable(Audio553043 audio553043) {
    outer = audio553043;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
