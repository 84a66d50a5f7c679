package com.brirenex.lagutherain;

import android.widget.Toast;

// Tells the user that track info could not be obtained.

final class TrackInfoErrorRunnable implements Runnable {

	final Audio553024 owner;
	
	TrackInfoErrorRunnable(Audio553024 o) { owner = o; }
	
	@Override
	public final void run() {
		// Dialog 3 is removed, and the failure is reported only by a toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
