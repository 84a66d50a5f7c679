/*
 * Failure path of a track info lookup: run removes the owner's dialog 3, then shows the
 * unable_to_get_track_info toast with the owner as context.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553035_TrackInfoErrorRunnable
    implements Runnable
{

    Audio553035_TrackInfoErrorRunnable(Audio553035 audio553035)
    {
        owner = audio553035;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio553035 owner;
}
