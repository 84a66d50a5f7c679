/*
 * Runnable that removes the owner's dialog 3 and shows a long toast (duration 1) that track info
 * failed.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio553050_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio553050 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio553050_TrackInfoErrorRunnable(Audio553050 activity)
	{
		owner = activity;
	}
}
