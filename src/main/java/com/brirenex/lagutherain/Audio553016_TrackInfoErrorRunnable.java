/*
 * Removes the activity's dialog 3, then shows a long toast (duration 1 is Toast.LENGTH_LONG)
 * saying the track info could not be read.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553016_TrackInfoErrorRunnable implements Runnable {
    final Audio553016 audio;

    Audio553016_TrackInfoErrorRunnable(Audio553016 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
