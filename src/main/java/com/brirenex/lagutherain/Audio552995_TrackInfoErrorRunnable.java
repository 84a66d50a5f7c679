/*
 * Runnable that removes dialog 3 from its Audio552995 activity, then shows the
 * unable_to_get_track_info text as a long toast (duration 1).
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552995_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio552995 this$0;

    Audio552995_TrackInfoErrorRunnable(Audio552995 audio552995)
    {
        this$0 = audio552995;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
