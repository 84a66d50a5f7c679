/*
 * Removes the owner's dialog 3 and then shows a long toast saying the track info could not be
 * read.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553034_TrackInfoErrorRunnable implements Runnable {

    final Audio553034 owner;

    Audio553034_TrackInfoErrorRunnable(Audio553034 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
