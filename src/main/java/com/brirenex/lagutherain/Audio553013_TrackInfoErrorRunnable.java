/*
 * Removes the activity's dialog 3 and then shows a long toast (duration 1 is Toast.LENGTH_LONG)
 * saying the track info could not be read.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553013_TrackInfoErrorRunnable implements Runnable {
    final Audio553013 activity;

    Audio553013_TrackInfoErrorRunnable(Audio553013 activity2) {
        this.activity = activity2;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
