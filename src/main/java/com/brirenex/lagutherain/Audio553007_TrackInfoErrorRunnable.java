/*
 * Ends a failed track-info request on the owner: run closes dialog 3 and shows the
 * unable-to-get-track-info toast, with the owner as context.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553007_TrackInfoErrorRunnable implements Runnable {
    Audio553007_TrackInfoErrorRunnable(Audio553007 audio553007) {
        owner = audio553007;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Removes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio553007 owner;
}
