/*
 * Tests the track info flow of Audio548189. A row's context menu entry starts a TrackInfoTask
 * while managed dialog 3 is shown. When the task finishes, dialog 3 is removed and dialog 2 shows
 * the track's title, tags, stream status and description. Asset tracks get their tags from the
 * media metadata retriever, and stream tracks get them from a local server that imitates the
 * status page. A url whose page fails is kept in lastFailedUrl and is not fetched again. The last
 * test holds the background work back to show what cancelling dialog 3 does.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The screen's asset folder; track1.wav inside it is the first row's file.
	 */
	private static final String FOLDER = "Audio548189/playlist_990684_683406_548189";
	/**
	 * The dialog separates a stream title from its song line with two platform line separators, so
	 * the expected text uses the same separator.
	 */
	private static final String EOL = System.getProperty("line.separator");

	/** Builds row position's context menu and picks "Track info" from it. */
	private static void pickTrackInfo(ScreenRun run, int position) {
		// The hidden class is available to these tests, so it is constructed directly.
		ContextMenu menu = new ContextMenuBuilder(run.screen);
		run.row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The entry is matched by its shown title, not by its position or id.
			if (item.getTitle().toString().equals(run.screen.getString(R.string.audio_context_menu_track_info))) {
				run.screen.onContextItemSelected(item);
				return;
			}
		}
		// Reached only when the menu lacks the entry.
		throw new AssertionError("no track info item");
	}

	/** Asks for track info of row position; returns dialog 2 after dialog 3 was removed. */
	private static Dialog trackInfo(ScreenRun run, int position) {
		// The host prepares a managed dialog only when it creates it (Android on every show).
		run.screen.removeDialog(2);
		pickTrackInfo(run, position);
		run.settle();
		// Dialog 3 must already be gone because the executor runs the task at once and settle
		// delivers its result.
		assertNull(shadowOf(run.screen).getDialogById(3));
		assertEquals(Integer.valueOf(2), shadowOf(run.screen).getLastShownDialogId());
		Dialog dialog = shadowOf(run.screen).getDialogById(2);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The text of a section of the track info dialog, null when the section is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Both INVISIBLE and GONE count as hidden and give null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** A playlist for the screen with a live stream and an asset missing from the assets. */
	private static void streamAndMissingAsset(ScreenRun run, String url) {
		// Builds a two-item playlist from parallel arrays (urls or files, titles, descriptions,
		// types): a stream at url, then missing.wav. It replaces the screen's private playlist.
		Playlist playlist = new Playlist.PlaylistExpander(Audio548189.class.getName(), FOLDER)
				.expand(new String[] {url, "missing.wav"}, new String[] {"Radio", "Lost"},
						new String[] {"Live radio", "Not in the assets"}, new String[] {"stream", "asset"})
				.build();
		ReflectionHelpers.setField(run.screen, "playlist", playlist);
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		ScreenRun run = ScreenRun.openFromDashboard(1);
		// Asset descriptors share the package file, so the offset names the track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor fd = run.screen.getAssets().openFd(FOLDER + "/track1.wav");
		DataSource track = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		// Closing the descriptor leaves the data source as it is, since the transform reduced it
		// to a string.
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		Dialog dialog = trackInfo(run, 0);

		assertEquals("Track 1", text(dialog, R.id.title_text));
		assertEquals("The Artist", text(dialog, R.id.artist_text));
		assertEquals("The Album", text(dialog, R.id.album_text));
		assertEquals("1999", text(dialog, R.id.year_text));
		// Assets show no server status section.
		assertNull(text(dialog, R.id.shoutcast_text));
		// The description comes from the playlist, not from the file's tags.
		assertEquals("Sample tone, one second", text(dialog, R.id.description_text));
	}

	@Test
	public void streamInfoShowsTheServerStatusAndABadPageIsNotFetchedAgain() throws Exception {
		// The title field contains a comma, which the dialog must keep.
		String[] page = {"<html><body>3,1,9,100,2,128,Artist - Song, live</body></html>"};
		AtomicInteger fetches = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only the status path is served; fetches counts every request the screen makes.
		server.createContext("/7.html", exchange -> {
			fetches.incrementAndGet();
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			ScreenRun run = ScreenRun.openFromDashboard(1);
			// The url ends in "/", so the task asks this server for /7.html.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			streamAndMissingAsset(run, url);

			Dialog dialog = trackInfo(run, 0);
			// The stream title, a blank line, then the song title from the page.
			assertEquals("Radio" + EOL + EOL + "Artist - Song, live", text(dialog, R.id.title_text));
			String status = text(dialog, R.id.shoutcast_text);
			assertTrue(status, status.startsWith(run.screen.getString(R.string.metadata_status_online) + EOL));
			// The listener line is formatted with current listeners 3 and unique listeners 2, the
			// first and fifth numbers on the page.
			assertTrue(status, status.contains(run.screen.getString(R.string.metadata_current_listeners, 3, 2)));
			assertTrue(status, status.endsWith(run.screen.getString(R.string.metadata_bitrate, 128)));
			// A stream has no artist tag, so that section is hidden.
			assertNull(text(dialog, R.id.artist_text));
			assertEquals("Live radio", text(dialog, R.id.description_text));

			// A page that is not a status page: the title alone, and the url is not asked again.
			page[0] = "<html><body>Server is down</body></html>";
			// On the first pass the bad page is fetched (fetch 2) and its url is recorded. The
			// second pass must not fetch, so the count stays at 2 both times.
			for (int ask = 0; ask < 2; ask++) {
				dialog = trackInfo(run, 0);
				assertEquals("Radio", text(dialog, R.id.title_text));
				assertNull(text(dialog, R.id.shoutcast_text));
				assertEquals(url, ((Audio548189) run.screen).lastFailedUrl);
				assertEquals(2, fetches.get());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cancellingStopsTheTaskAndAMissingAssetShowsTitleAndDescription() throws Exception {
		ScreenRun run = ScreenRun.openFromDashboard(1);
		List<Runnable> background = new ArrayList<>();
		// Background work is only collected, so the task stays unfinished while dialog 3 is
		// cancelled.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		pickTrackInfo(run, 0);
		// The screen holds the running task in this field.
		TrackInfoTask task = ((Audio548189) run.screen).trackInfoTask;
		// Cancelling dialog 3 acts as the user dismissing it.
		shadowOf(run.screen).getDialogById(3).cancel();
		run.settle();
		assertTrue(task.isCancelled());
		// The screen drops its reference to the task on cancel.
		assertNull(((Audio548189) run.screen).trackInfoTask);
		assertNull(shadowOf(run.screen).getDialogById(3));
		// Running the held work after the cancel must not show dialog 2, because a cancelled
		// AsyncTask does not deliver its result to onPostExecute.
		background.forEach(Runnable::run);
		run.settle();
		assertNull(shadowOf(run.screen).getDialogById(2));

		// Tasks run at once again for the missing-asset case.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Only row 1 is asked for below, so this stream url is never fetched.
		streamAndMissingAsset(run, "http://127.0.0.1:1/");
		// missing.wav has no file in the assets, so only the playlist's title and description are
		// expected, with no tags.
		Dialog dialog = trackInfo(run, 1);
		assertEquals("Lost", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertEquals("Not in the assets", text(dialog, R.id.description_text));
		// The reference is cleared after a normal finish too.
		assertNull(((Audio548189) run.screen).trackInfoTask);
	}
}
