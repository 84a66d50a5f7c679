/*
 * Reports a failed track info lookup on the owning Audio552702 by closing dialog 3 and then
 * showing a long toast.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552702_TrackInfoErrorRunnable implements Runnable {
    final Audio552702 this$0;

    Audio552702_TrackInfoErrorRunnable(Audio552702 occ) {
        this.this$0 = occ;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
