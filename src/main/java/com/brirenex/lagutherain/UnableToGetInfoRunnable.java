package com.brirenex.lagutherain;

import android.widget.Toast;

/**
 * A Runnable that tells the user that no track information could be retrieved
 */
final class UnableToGetInfoRunnable implements Runnable {
    final Audio553056 audio;

    UnableToGetInfoRunnable(Audio553056 thisAudio) {
        audio = thisAudio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first. Unlike the fallback, no track info dialog is shown afterwards.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
