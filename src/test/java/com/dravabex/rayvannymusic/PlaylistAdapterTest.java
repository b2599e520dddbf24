/*
 * Binds a three-track asset playlist to a RecyclerView through PlaylistAdapter and one row layout,
 * then checks the row texts, the marker on the current track, click reporting and the range of
 * getItem. Each test builds its own list and playlist, and JUnit creates a new instance per test,
 * so clicks always starts empty.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	/**
	 * Records the reported indices in tap order, so the assertions can check both the values and
	 * their order.
	 */
	private final List<Integer> clicks = new ArrayList<>();

	private static Playlist playlist() {
		// The four arrays are parallel, one entry per track: file, title, description and type.
		// Track B has an empty description, which the first test expects to hide that row's
		// description view.
		return new Playlist.PlaylistExpander("list", "folder").expand(
				new String[] {"a.wav", "b.wav", "c.wav"},
				new String[] {"A", "B", "C"},
				new String[] {"first", "", "third"},
				new String[] {"asset", "asset", "asset"}).build();
	}

	private RecyclerView list(Playlist playlist) {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AudioTheme);
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int index) {
				clicks.add(index);
			}
		}, null, playlist, R.layout.audio_list_row_audio548189));
		// Measuring and laying out the list is what creates the view holders; without it
		// findViewHolderForAdapterPosition returns null and row would throw.
		list.measure(1080, 1920);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	private static View row(RecyclerView list, int position) {
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void rowsShowThePlaylistAndMarkOnlyTheCurrentTrack() {
		Playlist playlist = playlist();
		playlist.setCurrentIndex(1);
		RecyclerView list = list(playlist);

		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("C", ((TextView) row(list, 2).findViewById(R.id.track_row_title)).getText().toString());
		assertEquals("third", ((TextView) row(list, 2).findViewById(R.id.track_row_description)).getText().toString());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.track_row_description).getVisibility());
		// Rows that are not current keep their indicator INVISIBLE rather than GONE, while only
		// the current row, index 1 here, shows it.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.track_row_indicator).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.track_row_indicator).getVisibility());

		playlist.setCurrentIndex(2);
		// After the current index moves to 2, the rows are rebound and laid out again so the
		// marker moves from row 1 to row 2.
		list.getAdapter().notifyDataSetChanged();
		list.measure(1080, 1920);
		list.layout(0, 0, 1080, 1920);
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.track_row_indicator).getVisibility());
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.track_row_indicator).getVisibility());
	}

	@Test
	public void aTapOnARowReportsItsIndex() {
		RecyclerView list = list(playlist());
		row(list, 2).performClick();
		row(list, 0).performClick();
		assertEquals(2, (int) clicks.get(0));
		assertEquals(0, (int) clicks.get(1));
	}

	@Test
	public void getItemIsNullOutOfRangeAndWithoutAPlaylist() {
		PlaylistAdapter adapter = (PlaylistAdapter) list(playlist()).getAdapter();
		assertEquals("B", adapter.getItem(1).title);
		assertNull(adapter.getItem(-1));
		assertNull(adapter.getItem(3));
		// A null playlist gives an item count of 0 and null for every index, like an out-of-range
		// index on a real list.
		adapter.setPlaylist(null);
		assertNull(adapter.getItem(0));
		assertEquals(0, adapter.getItemCount());
	}
}
