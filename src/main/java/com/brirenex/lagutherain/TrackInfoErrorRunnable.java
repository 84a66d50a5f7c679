package com.brirenex.lagutherain;

import android.app.Activity;
import android.widget.Toast;

/**
 * Tells the user that track info could not be obtained: closes the loading dialog (3) and reports
 * the failure with a long toast. No info dialog is opened. Serves 552994, 553004, 553024 and
 * 553025, so the owner is typed Activity.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Activity this$0;
	
	TrackInfoErrorRunnable(Activity activity)
	{		
		super();
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
