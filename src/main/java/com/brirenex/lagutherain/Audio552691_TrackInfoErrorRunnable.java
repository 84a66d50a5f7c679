package com.brirenex.lagutherain;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class  Audio552691_TrackInfoErrorRunnable implements Runnable
    {
    final Audio552691 activity;

    Audio552691_TrackInfoErrorRunnable(Audio552691 activity)
        {
        this.activity = activity;
        }

    @Override
    public final void run()
        {
        // The dialog with id 3 is closed first, so the toast is not shown behind it.
        activity.removeDialog(3);
        Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
        }
    }
