package com.brirenex.lagutherain;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio552994 this$0;
	
	TrackInfoErrorRunnable(Audio552994 audio552994)
	{		
		super();
		this$0 = audio552994;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
