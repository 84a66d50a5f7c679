/*
 * Runnable that removes the owner's dialog 3 and shows unable_to_get_track_info as a long toast;
 * the duration 1 is Toast.LENGTH_LONG.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553042_TrackInfoErrorRunnable implements Runnable {

    final Audio553042 this$0;

    Audio553042_TrackInfoErrorRunnable(final Audio553042 this$0) {

        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
