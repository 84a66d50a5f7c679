/*
 * Closes dialog 3 on the held activity, then shows a long toast saying the track info could not be
 * retrieved.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553057_TrackInfoErrorRunnable implements Runnable {
	
	final Audio553057 outer;
	
	Audio553057_TrackInfoErrorRunnable(Audio553057 paramAudio553057) {
		outer=paramAudio553057;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// outer serves as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
