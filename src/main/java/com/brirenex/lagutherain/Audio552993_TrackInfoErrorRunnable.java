/*
 * Posted work for Audio552993 that removes dialog 3 and then shows the unable_to_get_track_info
 * toast. The duration value 1 is Toast.LENGTH_LONG.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552993_TrackInfoErrorRunnable implements Runnable {

    final Audio552993 owner;

    Audio552993_TrackInfoErrorRunnable(Audio552993 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
