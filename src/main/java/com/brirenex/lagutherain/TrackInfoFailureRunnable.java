package com.brirenex.lagutherain;

import android.widget.Toast;

// Tells the user that track info could not be fetched.
final class TrackInfoFailureRunnable implements Runnable
{
	final Audio553017 audio;

	TrackInfoFailureRunnable(final Audio553017 audio)
	{
		this.audio= audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		// The audio object serves as the toast's Context, so it must still be usable when this
		// runs.
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
