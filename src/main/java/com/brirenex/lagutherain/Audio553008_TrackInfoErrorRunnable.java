/*
 * Ends a failed track-info request: run takes dialog 3 off this$0 and shows the
 * unable-to-get-track-info toast, with this$0 as context.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553008_TrackInfoErrorRunnable implements Runnable
{
  final Audio553008 this$0;

  Audio553008_TrackInfoErrorRunnable(Audio553008 audio553008)
  {
    this$0 = audio553008;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
