/*
 * When run, it drops dialog 3 from the given screen before telling the user, in a toast, that
 * track info could not be had.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552698_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio552698 this$0;

  Audio552698_TrackInfoErrorRunnable(Audio552698 paramAudio552698)
  {
    this$0 = paramAudio552698;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
