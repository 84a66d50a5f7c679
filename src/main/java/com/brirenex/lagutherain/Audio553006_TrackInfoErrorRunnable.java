package com.brirenex.lagutherain;

import android.widget.Toast;

/**
 * This handles the case of a track metadata loading error
 */
final class Audio553006_TrackInfoErrorRunnable implements Runnable
{
	final Audio553006 audio;

	Audio553006_TrackInfoErrorRunnable(Audio553006 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 first so it does not stay open behind the error toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
