/*
 * Drives the Audio548189_PlaylistManager service with EXPAND, LOAD, SAVE and CANCEL intents and
 * records the local broadcasts it sends back, checking their action suffixes and their STATUS
 * extra. The playlist is held in a static slot read and written through getCurrentPlaylist and
 * setCurrentPlaylist, so tests clear or set it before each step to prove where a playlist came
 * from. Saved playlists are JSON files in the app's private storage under FILE, read back directly
 * to check the fields written. The cases are expand then save, load freshness by timestamp, a PLAY
 * to AudioService completed by a later expand, cancellation, and a podcast entry served by a local
 * HttpServer.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio548189's playlist manager, driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast names are this prefix followed by "action." or "broadcast.", while the
	 * extra keys use EXTRA, which carries no screen name.
	 */
	private static final String PREFIX = "com.dravabex.rayvannymusic.Audio548189.PlaylistManager.";
	private static final String EXTRA = "com.dravabex.rayvannymusic.PlaylistManager.extra.";
	private static final String FILE = "Audio548189_playlist.json";
	private static final String SCREEN = "com.dravabex.rayvannymusic.Audio548189";
	/**
	 * Given as the shell playlist's folder; the saved file stores it as "name" and a load returns
	 * it as folder.
	 */
	private static final String NAME = "Audio548189/playlist_990684_683406_548189";

	private Application app;
	/**
	 * Holds every broadcast in arrival order; send clears it first, so assertions see only what
	 * the last intent caused.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		ScreenRun.hostServices();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		// Adding the default category lets broadcasts that carry it still match, since every
		// category on an intent must be in the filter; broadcasts with no category match either
		// way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** As the screen's expandPlaylist: a shell playlist in the static slot, then EXPAND. */
	private void expand() {
		// The shell has no items; EXPAND fills it from the four resource arrays named in the
		// extras.
		Audio548189_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(SCREEN, NAME).build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio548189_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548189_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548189_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548189_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548189_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// With this flag set, PLAYLIST_SAVED follows PLAYLIST_EXPANDED, which is the pair the
		// expand tests expect.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		send(intent);
	}

	private void send(Intent intent) {
		received.clear();
		app.startService(intent);
		ScreenRun.settle();
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		// Each recorded action has PREFIX cut off, so the full ERROR broadcast name becomes
		// "broadcast.ERROR".
		for (Intent intent : received) actions.add(intent.getAction().substring(PREFIX.length()));
		return actions;
	}

	private String status() {
		// Only the last broadcast's STATUS is read, so callers check the final outcome of a send.
		return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandSavesTheShippedTracksAndLoadReadsThemBackFresh() throws Exception {
		expand();
		assertEquals("[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED]", actions().toString());
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
		assertEquals(NAME, saved.getString("name"));
		// Asset items are saved with their bare file name as url, so the second item reads
		// "track2.wav".
		assertEquals("track2.wav", saved.getJSONArray("items").getJSONObject(1).getString("url"));
		assertEquals(PlaylistStatus.SAVED, Audio548189_PlaylistManager.readStatus(app));

		// The slot is cleared so that a non-null playlist afterwards can only have come from the
		// file.
		Audio548189_PlaylistManager.setCurrentPlaylist(null);
		send(Audio548189_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals("[broadcast.PLAYLIST_LOADED]", actions().toString());
		assertEquals(SCREEN, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A successful load moves the stored status from SAVED to FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio548189_PlaylistManager.readStatus(app));
		Playlist loaded = Audio548189_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, loaded.size());
		assertEquals("Track 2", loaded.getItem(1).title);
		assertEquals(NAME, loaded.folder);

		// The screen saves the loaded playlist with its own modes.
		loaded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// SAVE writes the playlist in the static slot, including the repeat mode just changed in
		// memory, which the next file read confirms.
		Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio548189_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", FILE);
		send(save);
		assertEquals("[broadcast.PLAYLIST_SAVED]", actions().toString());
		saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
		assertEquals("ALL_TRACKS", saved.getString("repeatMode"));
		// Without FILENAME the same SAVE fails with ERROR_SAVING instead of writing anywhere.
		save.removeExtra(EXTRA + "FILENAME");
		send(save);
		assertEquals("[broadcast.ERROR]", actions().toString());
		assertEquals("ERROR_SAVING", status());
	}

	@Test
	public void anExpandCompletesAWaitingPlayWithItsTracksUnlessCancelled() {
		// A PLAY for this playlist waits for its manager, and the screen's expand runs first.
		ScreenRun.giveMedia();
		// The PLAY carries the track index, title, playlist id, manager prefix and a PendingIntent
		// that would load the file. It is started before expand, and the player is checked to hold
		// the two expanded tracks and be playing only after the expand completes.
		Intent play = new Intent("com.dravabex.rayvannymusic.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", 1);
		play.putExtra("com.dravabex.rayvannymusic.extra.TITLE", "Track 2");
		play.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_ID", SCREEN);
		play.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX", PREFIX);
		play.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(app, 1, Audio548189_PlaylistManager.createLoadIntent(app, FILE), 0));
		app.startService(play);
		expand();
		AudioService player = (AudioService) ScreenRun.service(AudioService.class);
		assertEquals(2, player.getPlaylist().size());
		assertTrue(player.isPlaying());

		// A cancel before an expand: reported once, as cancelled.
		Service manager = ScreenRun.service(Audio548189_PlaylistManager.class);
		// The service's onStartCommand is called directly with start id 1, so the CANCEL is
		// handled before the following expand starts.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio548189_PlaylistManager.class), 0, 1);
		expand();
		// The cancelled expand sends exactly one broadcast: no PLAYLIST_EXPANDED and no
		// PLAYLIST_SAVED follow the ERROR.
		assertEquals("[broadcast.ERROR]", actions().toString());
		assertEquals("CANCELLED_EXPANDING", status());
	}

	@Test
	public void loadReportsStaleFilesAndMissingOrBrokenOnes() throws Exception {
		// Before any expand no file exists, so the first LOAD reports NOT_FOUND.
		Intent load = new Intent(PREFIX + "action.LOAD", null, app, Audio548189_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", FILE);
		send(load);
		assertEquals("[broadcast.PLAYLIST_NOT_LOADED]", actions().toString());
		assertEquals("NOT_FOUND", status());

		expand();
		File file = app.getFileStreamPath(FILE);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// One hour in milliseconds is 3,600,000, so 25 hours is 90,000,000.
		long hour = 60 * 60 * 1000L;
		// Saved 25 h ago, and (clock set back) an hour from now: both past the default 24 h.
		for (long age : new long[] {25 * hour, -hour}) {
			// With age -hour the timestamp lies an hour in the future, and that too must count as
			// stale.
			saved.put("timestamp", System.currentTimeMillis() - age);
			Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
			// The slot is cleared on each pass, so the null check proves a stale file never fills
			// it.
			Audio548189_PlaylistManager.setCurrentPlaylist(null);
			send(load);
			assertEquals("[broadcast.PLAYLIST_NOT_LOADED]", actions().toString());
			assertEquals("STALE", status());
			assertNull(Audio548189_PlaylistManager.getCurrentPlaylist());
		}
		// A file 25 h old within a longer max age, and with no age check (createLoadIntent).
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 26 * hour);
		// With a maximum age of 26 h, or 93,600,000 ms, a 25 h old file is within limits and
		// loads.
		saved.put("timestamp", System.currentTimeMillis() - 25 * hour);
		Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
		send(load);
		assertEquals("[broadcast.PLAYLIST_LOADED]", actions().toString());
		send(Audio548189_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals("[broadcast.PLAYLIST_LOADED]", actions().toString());

		// A truncated JSON file must give PLAYLIST_NOT_LOADED with ERROR_LOADING rather than a
		// partial playlist.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
		}
		send(load);
		assertEquals("[broadcast.PLAYLIST_NOT_LOADED]", actions().toString());
		assertEquals("ERROR_LOADING", status());
	}

	@Test
	public void aPodcastEntryExpandsIntoTheEpisodesOfItsFeed() throws Exception {
		// Port 0 lets the system choose a free port, which is why base is built from the server's
		// address after creation.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/feed.xml", exchange -> {
			// The feed has three items, and the middle one has no enclosure. An expand that drops
			// it gives the asset plus two episodes, three items in all, and Episode 2 has no
			// description.
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Show</title>"
					+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"" + base + "/e1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>Notes</title><description>No audio</description></item>"
					+ "<item><title>Episode 2</title><enclosure url=\"" + base + "/e2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
					+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The shipped arrays hold assets only: the manager reads these, with the feed's URL.
			final String[] files = {"track1.wav", base + "/feed.xml"};
			Service manager = ScreenRun.service(Audio548189_PlaylistManager.class);
			final Resources shipped = manager.getResources();
			// This Resources overrides getStringArray for the four track arrays and passes every
			// other id to the shipped resources.
			final Resources withFeed = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					if (id == R.array.Audio548189_track_files) return files;
					if (id == R.array.Audio548189_track_types) return new String[] {"asset", "podcast"};
					if (id == R.array.Audio548189_track_titles) return new String[] {"Track 1", "Show"};
					if (id == R.array.Audio548189_track_descriptions) return new String[] {"Tone", "Feed"};
					return shipped.getStringArray(id);
				}
			};
			Context shippedContext = manager.getBaseContext();
			// The manager's base context is replaced through reflection, so its getResources,
			// which ContextWrapper forwards to mBase, returns withFeed.
			ReflectionHelpers.setField(ContextWrapper.class, manager, "mBase", new ContextWrapper(shippedContext) {
				@Override
				public Resources getResources() {
					return withFeed;
				}
			});

			expand();
			assertEquals("[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED]", actions().toString());
			Playlist expanded = Audio548189_PlaylistManager.getCurrentPlaylist();
			assertEquals(3, expanded.size());
			assertEquals("track1.wav", expanded.getItem(0).url);
			assertEquals(base + "/e1.mp3", expanded.getItem(1).url);
			assertEquals("Episode 1", expanded.getItem(1).title);
			assertEquals("First", expanded.getItem(1).description);
			assertEquals(AudioItem.Type.URL, expanded.getItem(1).type);
			assertEquals("Episode 2", expanded.getItem(2).title);

			// A feed that cannot be read gives no playlist, not one without its episodes.
			files[1] = base + "/gone.xml";
			// files is the same array the overriding Resources returns, so the next expand reads
			// the new URL; the server handles only /feed.xml, so this path is not served as a
			// feed.
			expand();
			assertEquals("[broadcast.ERROR]", actions().toString());
			assertEquals("ERROR_EXPANDING", status());
			// The slot still holds the empty shell set by expand, because the failed expand does
			// not put a partial list there.
			assertEquals(0, Audio548189_PlaylistManager.getCurrentPlaylist().size());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
