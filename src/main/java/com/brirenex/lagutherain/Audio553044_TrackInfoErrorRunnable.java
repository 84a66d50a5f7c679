/*
 * Failure path for Audio553044's lookup: run removes dialog 3, then shows the
 * unable_to_get_track_info toast with the owner as context.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553044_TrackInfoErrorRunnable implements Runnable {
	final Audio553044 this$0;

	Audio553044_TrackInfoErrorRunnable(Audio553044 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
