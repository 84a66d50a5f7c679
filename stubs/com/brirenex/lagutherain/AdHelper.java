package com.brirenex.lagutherain;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the content-ad network, which cannot be had here: every method does nothing and
 * the ad layout stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adContainer) {
	}

	public static void refresh() {
	}
}
