package com.brirenex.lagutherain;

import android.widget.Toast;

/**
 * Reports a failed track info lookup.
 */
final class Audio553054_TrackInfoErrorRunnable implements Runnable {
    final Audio553054 activity;

    Audio553054_TrackInfoErrorRunnable(Audio553054 mainActivity) {
        activity = mainActivity;
    }

    /**
     * Tells the user that the activity was unable to get track info.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so both are not shown together.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
