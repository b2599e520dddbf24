/*
 * Checks the text a screen sends when a row is shared. The test rewrites the first playlist item's
 * fields in place, fires the share action, and reads EXTRA_TEXT from the started SEND intent.
 * Title, artist, album and year are joined as "Listening to T (A, B, Y)", and null or empty parts
 * are dropped. Stream and URL tracks add their url, or use it in place of a missing title.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareTextTest {

	/**
	 * Shared by share() and the tests; each test assigns it before calling share().
	 */
	private static ScreenRun run;

	/** Shares row 0 as it is now, through the row's context menu entry, and gives the text sent. */
	private static String share(String title, String artist, String album, String year) {
		// The screen's private playlist is read reflectively and its item is changed in place, so
		// the next share sees the new values without any rebuild.
		Playlist playlist = ReflectionHelpers.getField(run.screen, "playlist");
		AudioItem item = playlist.getItem(0);
		item.title = title;
		item.artist = artist;
		item.album = album;
		item.year = year;
		// The screen's handler receives group id 4 and item id 0 to share row 0; no context menu
		// is built and no row is long-pressed.
		RoboMenuItem menuItem = new RoboMenuItem(0);
		menuItem.setGroupId(4);
		run.screen.onContextItemSelected(menuItem);
		Intent sent = shadowOf(run.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aSharedTrackIsNamedWithWhatItHas() throws Exception {
		run = ScreenRun.openFromDashboard(1);
		assertEquals("Listening to Track 1", share("Track 1", null, null, null));
		assertEquals("Listening to T (A, B, Y)", share("T", "A", "B", "Y"));
		// An empty string is dropped just like null.
		assertEquals("Listening to T (A, B)", share("T", "A", "B", ""));
		assertEquals("Listening to T (A, Y)", share("T", "A", null, "Y"));
		assertEquals("Listening to T (B, Y)", share("T", "", "B", "Y"));
		assertEquals("Listening to T (B)", share("T", null, "B", null));
		assertEquals("Listening to T (Y)", share("T", null, null, "Y"));
	}

	@Test
	public void onlyAWebTrackAddsItsAddressAndAnUntitledOneIsItsAddress() throws Exception {
		run = ScreenRun.openFromDashboard(1);
		Playlist playlist = ReflectionHelpers.getField(run.screen, "playlist");
		AudioItem item = playlist.getItem(0);
		// An asset's file name is never shared beside a title.
		assertEquals("Listening to T (A)", share("T", "A", null, null));
		// Only STREAM and URL items append their url; the asset above shared nothing but its text.
		item.type = AudioItem.Type.STREAM;
		item.url = "http://example.invalid/live";
		assertEquals("Listening to T (A) http://example.invalid/live", share("T", "A", null, null));
		item.type = AudioItem.Type.URL;
		// A URL item with only a title gets no parentheses, and the url follows the title.
		assertEquals("Listening to T http://example.invalid/live", share("T", null, null, null));
		// Without a usable title (null or empty), the url is the whole text, and artist, album and
		// year are dropped.
		assertEquals("Listening to http://example.invalid/live", share(null, "A", "B", "Y"));
		assertEquals("Listening to http://example.invalid/live", share("", null, null, null));
	}
}
