/*
 * Checks that the dashboard grid shows one tile per entry of its title and class arrays, and that
 * a tap starts the activity class named for that tile. The grid is measured and laid out at
 * 1080x1920 so that view holders exist for positions 0 and 4, and each click is checked against
 * the next started activity.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void tilesComeFromTheArraysAndATapStartsThatClass() {
		Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
		String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
		RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);

		// The arrays give twelve tiles.
		assertEquals(12, grid.getAdapter().getItemCount());
		for (int position : new int[] {0, 4}) {
			RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
			assertEquals(titles[position], ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
			// A click on the tile's item view starts the class whose name is at the same position
			// in the class array.
			holder.itemView.performClick();
			Intent started = shadowOf(dashboard).getNextStartedActivity();
			assertEquals(classes[position], started.getComponent().getClassName());
		}
		// A tap during a list update has no adapter position: nothing starts.
		dashboard.onItemClick(grid, RecyclerView.NO_POSITION, 0, null);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}
}
