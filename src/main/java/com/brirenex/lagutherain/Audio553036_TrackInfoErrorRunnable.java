/*
 * Failure path for a track-info request: removes dialog 3 on the owning Audio553036 and shows a
 * long toast saying track info is unavailable.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553036_TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);  // stop "loading"
		Toast.makeText(audio, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}

	Audio553036_TrackInfoErrorRunnable(Audio553036 paramAudio553036){
		super();
		this.audio = paramAudio553036;
	}

	final Audio553036 audio;

} // Audio553036_TrackInfoErrorRunnable
