/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * activity as the toast's context.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552701_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio552701 owner;

    Audio552701_TrackInfoErrorRunnable(Audio552701 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
