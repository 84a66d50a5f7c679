/*
 * Runnable that removes dialog 3 from its Audio552999 activity and shows the
 * unable_to_get_track_info text as a long toast (duration 1).
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552999_TrackInfoErrorRunnable
implements Runnable {
    final Audio552999 this$0;

    Audio552999_TrackInfoErrorRunnable(Audio552999 audio552999) {
        this.this$0 = audio552999;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
