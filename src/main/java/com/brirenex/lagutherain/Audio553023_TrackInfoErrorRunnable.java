/*
 * Runnable for a failed track-info lookup. It shows the unable_to_get_track_info toast instead of
 * opening dialog 2.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553023_TrackInfoErrorRunnable
        implements Runnable
{

    Audio553023_TrackInfoErrorRunnable(Audio553023 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    /**
     * The activity passed in, used both for removeDialog and as the toast's context.
     */
    final Audio553023 this$0;
}
