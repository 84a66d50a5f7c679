/*
 * Closes out a failed track info request for the activity: dialog 3 is removed before a long toast
 * reports that the track info could not be fetched.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final
class Audio553027_TrackInfoErrorRunnable
implements Runnable {
    final Audio553027 outer;

    Audio553027_TrackInfoErrorRunnable(Audio553027 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
