package com.brirenex.lagutherain;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final private Audio553025 owner;
	
	TrackInfoErrorRunnable(Audio553025 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
