package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553055_TrackInfoErrorRunnable implements Runnable {
	
	private final Audio553055 owner;
	
	Audio553055_TrackInfoErrorRunnable(Audio553055 owner) {
		this.owner = owner;
	}

	/**
	 * Closes the progress dialog and tells the user that the track info
	 * could not be retrieved.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
