/*
 * Starts MainActivity and checks its list of screens: 58 entries labelled by each screen's
 * activity title, the first and last labels, and that tapping an entry starts the matching screen
 * activity.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheScreensByLabelAndStartsTheTappedOne() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list has no id here; it is taken as the first child of the content frame.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(58, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Audio552691_activity_title), list.getAdapter().getItem(0));
		assertEquals(activity.getString(R.string.Audio553059_activity_title), list.getAdapter().getItem(57));

		shadowOf(list).performItemClick(1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Position 1 starts Audio552693, the screen after Audio552691 at position 0.
		assertEquals("com.brirenex.lagutherain.Audio552693", started.getComponent().getClassName());
	}
}
