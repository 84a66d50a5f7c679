/*
 * Runnable bound to one Audio553059 activity that shows a toast saying the track info could not be
 * retrieved.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553059_TrackInfoErrorRunnable implements Runnable {

    final Audio553059 audio;

    Audio553059_TrackInfoErrorRunnable(Audio553059 Audio553059) {
        audio = Audio553059;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
