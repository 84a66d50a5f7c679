package com.brirenex.lagutherain;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves toolbar-theme colours for the controls bar, and grid metrics for
 * {@link ColumnGridLayoutManager}.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** Returns the resource id the theme attribute points to, or 0 if it is unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** Returns the colour value of a colour attribute. */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** Returns android:textColorPrimary of the themed context. */
	public static int getPrimaryTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** Returns android:textColorSecondary of the themed context, or the fallback if unresolved. */
	public static int getInactiveColor(Context themed, int fallbackColor) {
		return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The grid computes its column count from a required column width. */
	public static boolean useFixedColumnWidth(Context context) {
		return true;
	}

	/** Returns the width in pixels available to the grid. */
	public static int getGridWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	static int getColor(Context context, int attr, int fallbackColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallbackColor);
		} finally {
			a.recycle();
		}
	}
}
