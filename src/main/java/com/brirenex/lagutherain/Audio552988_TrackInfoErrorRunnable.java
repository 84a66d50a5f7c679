/*
 * Closes dialog 3 and shows a toast that track info could not be loaded; the duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552988_TrackInfoErrorRunnable implements Runnable {
	final Audio552988 owner;

	Audio552988_TrackInfoErrorRunnable(Audio552988 audio552988) {
		owner = audio552988;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
