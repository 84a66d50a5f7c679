/*
 * Runnable that reports a failed track-info lookup. It removes dialog 3 and shows the
 * unable_to_get_track_info toast, leaving dialog 2 unopened.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553019_TrackInfoErrorRunnable implements Runnable {
    final Audio553019 activity;

    Audio553019_TrackInfoErrorRunnable(Audio553019 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
