/*
 * A Runnable that dismisses dialog 3 on audio and shows a long toast saying track info could not
 * be obtained.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio553051 audio;

	TrackInfoErrorTask(Audio553051 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
