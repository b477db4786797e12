/*
 * Checks the first launch of BookLibActivity under Robolectric: built from a launcher intent, its
 * book wall must lay out four columns, and the first activity it starts must be
 * CategroySelectActivity.
 */
package com.tortevik.reader.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookLibActivityTest {
	@Test
	public void firstStartShowsTheWallAndOpensTheCategoryPicker() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		BookLibActivity activity = Robolectric.buildActivity(BookLibActivity.class, launcher).setup().get();
		GridView wall = (GridView) activity.findViewById(R.id.book_Wall);
		assertEquals(4, wall.getNumColumns());
		// getNextStartedActivity takes the recorded intent off the queue; null here would mean
		// setup started no activity at all.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(CategroySelectActivity.class.getName(), next.getComponent().getClassName());
	}
}
