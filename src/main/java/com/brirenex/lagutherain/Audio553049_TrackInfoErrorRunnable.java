/*
 * Runnable that removes the owner's dialog 3 and shows unable_to_get_track_info as a toast; 1 is
 * Toast.LENGTH_LONG.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553049_TrackInfoErrorRunnable
implements Runnable
{
final Audio553049 activity;

Audio553049_TrackInfoErrorRunnable(Audio553049 activity)
{
this.activity = activity;
}

@Override
public final void run()
{
this.activity.removeDialog(3);
Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
}
}
