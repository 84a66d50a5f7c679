/*
 * Runnable that removes dialog 3 from its Audio552998 activity and shows unable_to_get_track_info
 * as a long toast (duration 1).
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552998_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio552998 activity;

  Audio552998_TrackInfoErrorRunnable(Audio552998 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);

    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
