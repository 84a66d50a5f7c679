package com.brirenex.lagutherain;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class TrackInfoErrorNotifier implements Runnable {
	private final Audio553015 audio;
	TrackInfoErrorNotifier(Audio553015 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
    	// Hide preceding dialog
        audio.removeDialog(3);
        
        // Notify user track info not available
        Toast.makeText(audio,
        		R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
