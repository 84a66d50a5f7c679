/*
 * Removes the Audio553045's dialog 3, then shows a long unable_to_get_track_info toast with the
 * activity as its Context.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553045_TrackInfoErrorRunnable implements Runnable {
	final Audio553045 this$0;

	Audio553045_TrackInfoErrorRunnable(Audio553045 paramAudio) {
		this.this$0 = paramAudio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
