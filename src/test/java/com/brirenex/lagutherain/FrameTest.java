/*
 * Checks view and image-loading setup under Robolectric. It covers AspectRatioImageView sizing
 * from its drawable's ratio, the column count ColumnGridLayoutManager picks for a given width, and
 * Glide's manifest parsing finding GlideConfiguration. Each object is built directly, with no
 * activity.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	/**
	 * Every view gets a 200 by 100 drawable, a 2:1 ratio, together with the aspectMatch value
	 * passed in.
	 */
	private static AspectRatioImageView imageView(String match) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesRatio() {
		AspectRatioImageView byWidth = imageView("width");
		byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// The width is fixed at 300, so the height follows the ratio: 300 / 2 = 150, which is
		// within the 1000 limit.
		assertEquals(150, byWidth.getMeasuredHeight());

		AspectRatioImageView fit = imageView("width|height");
		fit.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		// Both sides are bounded, and 400 wide gives 200 high, which fits under 300; matching 300
		// high would need 600 wide, which is over 400.
		assertEquals(400, fit.getMeasuredWidth());
		assertEquals(200, fit.getMeasuredHeight());
	}

	@Test
	@Config(qualifiers = "w600dp-h800dp-mdpi")
	public void columnGridLayoutManagerPicksTheClosestColumnWidth() {
		// The worked example of its comment: a grid width of 600 at span count 2 asks for 300 px
		// columns; in a 1080 px wide view 4 columns come closest.
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		// Layout gives the recycler its 1080 px width before the manager is attached to it.
		recycler.layout(0, 0, 1080, 500);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
		manager.onAttachedToWindow(recycler);
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	public void glideFindsGlideConfigurationInTheManifest() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		// Exactly one Glide module must be declared in the manifest, and it must be
		// GlideConfiguration.
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
