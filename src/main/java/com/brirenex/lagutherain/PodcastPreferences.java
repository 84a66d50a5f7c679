package com.brirenex.lagutherain;

import android.content.Context;

/**
 * The player settings of the screens.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
