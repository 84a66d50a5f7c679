/*
 * Ends a failed track info request: removes the activity's dialog 3, then shows a long toast
 * saying the info is unavailable.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553021_TrackInfoErrorRunnable implements Runnable {
	final Audio553021 audio;

	Audio553021_TrackInfoErrorRunnable(Audio553021 audio) {
		this.audio = audio;
	}

	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
