/*
 * Ends a failed track-info request on the activity: run removes dialog 3, then shows a long toast
 * saying the track info could not be loaded.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553009_TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio553009_TrackInfoErrorRunnable(Audio553009 audio553009)
    {
        activity = audio553009;
    }

    final Audio553009 activity;
}
