/*
 * Removes dialog 3 from the owning Audio552989 screen, then shows a long toast saying the track
 * info could not be obtained; no info dialog follows.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552989_TrackInfoErrorRunnable implements Runnable {
    final Audio552989 this$0;

    Audio552989_TrackInfoErrorRunnable(final Audio552989 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
