/*
 * Removes dialog 3 from the Audio553047, then shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553047_TrackInfoErrorRunnable
	implements Runnable
{
	Audio553047_TrackInfoErrorRunnable(Audio553047 paramAudio553047)
	{
		outer = paramAudio553047;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio553047 outer;
}
