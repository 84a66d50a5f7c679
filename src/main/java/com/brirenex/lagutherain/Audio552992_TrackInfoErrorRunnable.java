/*
 * Posted work for Audio552992 that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.brirenex.lagutherain;

import android.widget.Toast;

final class Audio552992_TrackInfoErrorRunnable implements Runnable {

	Audio552992_TrackInfoErrorRunnable(Audio552992 audio) {
		super();
		owner = audio;
	}

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Audio552992 owner;

} // END CLASS DEFINITION
