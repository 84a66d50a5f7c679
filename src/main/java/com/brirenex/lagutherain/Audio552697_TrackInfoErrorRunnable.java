/*
 * When run, it removes dialog 3 from the given screen and then shows the unable-to-get-track-info
 * message there.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552697_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    /**
     * Owns dialog 3 and is the toast's context.
     */
    final Audio552697 audio;

    Audio552697_TrackInfoErrorRunnable(Audio552697 audio552697)
    {
        audio = audio552697;
    }
}
