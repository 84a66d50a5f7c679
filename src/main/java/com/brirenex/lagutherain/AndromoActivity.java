package com.brirenex.lagutherain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets up the content view and the action bar, offers "up" to the
 * parent screen, and declares the hooks every screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a theme family is the app's, i.e. whether the parent screen's theme is
	 * compatible with this one. The app has one family, "material".
	 */
	public static class ThemeHelper {
		public ThemeHelper() {
		}

		public boolean isReachable(Context context, String themeFamily) {
			return "material".equals(themeFamily);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		String[] parents = getParentClassNamesArray();
		if (actionBar != null && isToolbarEnabled() && isParentReachable()
				&& parents != null && parents.length > 0) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int backgroundColor = ThemeUtils.getColor(this, R.attr.colorPrimary, -1);
		ActionBar actionBar = getSupportActionBar();
		int foregroundColor = actionBar == null ? -1
				: ThemeUtils.getColor(actionBar.getThemedContext(), android.R.attr.textColorPrimary, -1);
		onToolbarSwatchReady(backgroundColor, foregroundColor);
	}

	/** Sets the layout of the screen; called from {@link #onCreate(Bundle)}. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	/** Returns the class names of the parent screens; "up" goes to the first. */
	public abstract String[] getParentClassNamesArray();

	protected boolean isParentReachable() {
		return true;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	/** Called once the toolbar colours are known; -1 means "no colour". */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/** Called once ads may be loaded; no ad network is used, so nothing calls it here. */
	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0) {
				try {
					Intent intent = new Intent(this, Class.forName(parents[0]));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					return true;
				} catch (ClassNotFoundException e) {
					// Not a class of this app: fall through to the default handling.
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
