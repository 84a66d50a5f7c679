/*
 * Closes dialog 3 on the Audio553046 and reports, in a long toast, that track info could not be
 * fetched.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553046_TrackInfoErrorRunnable implements Runnable {
	final Audio553046 owner;

	Audio553046_TrackInfoErrorRunnable(Audio553046 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
