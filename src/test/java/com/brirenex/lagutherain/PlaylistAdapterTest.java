/*
 * Binds a three-track playlist built from the Audio552691 arrays to PlaylistAdapter inside a
 * laid-out RecyclerView. It then checks the row titles, that only the current row is activated,
 * and that the click and context-menu callbacks receive the row position. The anonymous listeners
 * write into the test's fields, and the assertions read those fields afterwards.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	/**
	 * -1 means no callback has fired yet, so a position reported as 0 would still be told apart.
	 */
	private int clicked = -1;
	private int menuPosition = -1;
	private ContextMenu menuSeen;

	@Test
	public void rowsShowTitlesMarkCurrentAndReportTheirPosition() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio552691_track_files,
				R.array.Audio552691_track_titles, R.array.Audio552691_track_descriptions, R.array.Audio552691_track_types).build();
		// Index 1 becomes current, so it should be the only activated row.
		playlist.setCurrentIndex(1);
		PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				clicked = position;
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
				menuSeen = menu;
				menuPosition = position;
			}
		}, playlist, R.layout.audio_list_row_audio552691);
		RecyclerView recycler = new RecyclerView(context);
		recycler.setLayoutManager(new LinearLayoutManager(context));
		recycler.setAdapter(adapter);
		// Measuring and laying out at 480 by 800 makes the recycler create and bind its rows; all
		// three must fit in that height.
		recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);

		assertEquals(3, recycler.getChildCount());
		for (int i = 0; i < 3; i++) {
			View row = recycler.getChildAt(i);
			assertEquals("Track " + (i + 1), ((TextView) row.findViewById(R.id.row_title)).getText().toString());
			assertEquals(i == 1, row.isActivated());
		}
		recycler.getChildAt(2).performClick();
		assertEquals(2, clicked);
		// A concrete menu is built so that the listener can be shown to receive this exact
		// instance.
		ContextMenu menu = new ContextMenuBuilder(context);
		recycler.getChildAt(1).createContextMenu(menu);
		assertSame(menu, menuSeen);
		// Row 1 created the menu, so position 1 must be reported.
		assertEquals(1, menuPosition);
	}
}
