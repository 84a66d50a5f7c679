/*
 * When run, it removes dialog 3 from the screen and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552700_TrackInfoErrorRunnable
        implements Runnable
{

    Audio552700_TrackInfoErrorRunnable(Audio552700 audio552700)
    {
        outer = audio552700;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio552700 outer;
}
