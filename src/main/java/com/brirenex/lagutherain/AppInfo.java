package com.brirenex.lagutherain;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** Returns the string resource id of the application label. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameResId) {
		return context.getString(appNameResId);
	}
}
