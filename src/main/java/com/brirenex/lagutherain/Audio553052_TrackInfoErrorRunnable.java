/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553052_TrackInfoErrorRunnable implements Runnable {
	final Audio553052 this$0;

	Audio553052_TrackInfoErrorRunnable(Audio553052 paramActivity) {
		this$0 = paramActivity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
