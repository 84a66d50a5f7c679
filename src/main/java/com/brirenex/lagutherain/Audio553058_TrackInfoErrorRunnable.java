/*
 * Runnable bound to one Audio553058 activity that tells the user a track info lookup failed.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553058_TrackInfoErrorRunnable implements Runnable {
final Audio553058 this$0;

Audio553058_TrackInfoErrorRunnable(Audio553058 audio) {
  this$0 = audio;
}

@Override
public final void run() {
  // Closes dialog 3 before showing the long failure toast.
  this$0.removeDialog(3);
  Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
