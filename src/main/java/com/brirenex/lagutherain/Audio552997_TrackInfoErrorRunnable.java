/*
 * Runnable that drops dialog 3 from its Audio552997 activity and reports unable_to_get_track_info
 * in a long toast (duration 1).
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552997_TrackInfoErrorRunnable
    implements Runnable
{

    Audio552997_TrackInfoErrorRunnable(Audio552997 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio552997 activity;
}
