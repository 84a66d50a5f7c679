/*
 * Posted work for Audio552991 that removes dialog 3 from the owner and then shows a long toast
 * with the unable_to_get_track_info text, reporting a failed track info request.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552991_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio552991 audio;
	
	Audio552991_TrackInfoErrorRunnable(final Audio552991 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		// dialog 3 shows the track info loading
		this.audio.removeDialog(3);
		Toast toast = Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
