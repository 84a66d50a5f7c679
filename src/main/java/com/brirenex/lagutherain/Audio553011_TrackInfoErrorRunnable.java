/*
 * Runnable for a failed track-info lookup. It drops dialog 3 and shows the
 * unable_to_get_track_info toast instead of opening dialog 2.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553011_TrackInfoErrorRunnable implements Runnable {
    final Audio553011 outer;

    Audio553011_TrackInfoErrorRunnable(Audio553011 audio553011) {
        outer = audio553011;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
