/*
 * Error path: removes dialog 3 from Audio553039 and shows a toast with the
 * unable_to_get_track_info text.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553039_TrackInfoErrorRunnable
implements Runnable {
    final /* synthetic */ Audio553039 this$0;

    Audio553039_TrackInfoErrorRunnable(Audio553039 audio553039) {
        this.this$0 = audio553039;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
