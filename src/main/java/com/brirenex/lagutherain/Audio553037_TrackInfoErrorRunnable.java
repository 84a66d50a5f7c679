package com.brirenex.lagutherain;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast. Neither clears the track info request nor sets
 * trackInfoShowing.
 */
final class Audio553037_TrackInfoErrorRunnable implements Runnable {
    final Audio553037 owner;
    
    Audio553037_TrackInfoErrorRunnable(final Audio553037 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
