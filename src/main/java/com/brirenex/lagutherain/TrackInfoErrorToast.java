/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio553032 owner;


	TrackInfoErrorToast(Audio553032 owner) {
		this.owner = owner;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
