/*
 * Drives AudioService through Robolectric: each test binds to it, gives it playlists, sends action
 * intents and checks the states and errors it broadcasts. bind() registers a local receiver that
 * splits STATE_CHANGED and ERROR broadcasts into two lists, then binds with a START intent and
 * takes the service out of the binder. command() and toTrackEnd() clear the state list first, so
 * each assertion sees only the broadcasts of one step. ScreenRun.settle() after every step lets
 * queued work finish before anything is checked, and the tests reset errorCount before their first
 * PLAY.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** AudioService bound and commanded through its intents, playing Audio548189's shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix shared by the service's action, extra and broadcast names.
	 */
	private static final String APP = "com.dravabex.rayvannymusic.";

	private Application app;
	private AudioService service;
	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	@Before
	public void bind() {
		app = RuntimeEnvironment.getApplication();
		// Prepares media playback and service hosting; both must be in place before bindService
		// below.
		ScreenRun.giveMedia();
		ScreenRun.hostServices();
		IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
		filter.addAction(APP + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("ERROR")) {
					errors.add(intent.getStringExtra(APP + "extra.ERROR_MESSAGE"));
				} else {
					states.add(intent.getStringExtra(APP + "extra.STATE"));
				}
			}
		}, filter);
		Intent intent = new Intent(APP + "audio.action.START", null, app, AudioService.class);
		intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder holds the service in serviceRef; the cast gives the tests direct
				// access to the service's playlist and state.
				service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Binding finishes asynchronously. Settling lets onServiceConnected run, so service is
		// non-null before any test body starts.
		ScreenRun.settle();
	}

	/** The screen's two shipped tracks, as its onCreate builds them. */
	private Playlist shipped() {
		// Uses the same playlist id and source path that the screen uses, giving two tracks titled
		// "Track 1" and "Track 2".
		return new Playlist.PlaylistExpander(APP + "Audio548189", "Audio548189/playlist_990684_683406_548189")
				.fromResources(app, R.array.Audio548189_track_files, R.array.Audio548189_track_titles,
						R.array.Audio548189_track_descriptions, R.array.Audio548189_track_types).build();
	}

	private void command(String action, int index) {
		states.clear();
		Intent intent = new Intent(APP + "audio.action." + action, null, app, AudioService.class);
		// Tests pass -1 for commands such as NEXT and PAUSE that act on the current track rather
		// than on a chosen index.
		intent.putExtra(APP + "extra.TRACK_INDEX", index);
		intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
		app.startService(intent);
		ScreenRun.settle();
	}

	/** Plays the current track to its end. */
	private void toTrackEnd() {
		states.clear();
		// Advances the clock 500 ms past a track's length so that the track's completion has fired
		// before settling.
		shadowOf(Looper.getMainLooper()).idleFor(ScreenRun.TRACK_MILLIS + 500, TimeUnit.MILLISECONDS);
		ScreenRun.settle();
	}

	private String playing() {
		return service.getCurrentItem().title;
	}

	@Test
	public void playsThePlaylistAndNextGoesToTheFollowingTrack() {
		service.setPlaylist(shipped());
		service.errorCount = 0;
		command("PLAY", 0);
		// A newly started track broadcasts Preparing then Playing, while resuming after a pause
		// broadcasts only Playing.
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Track 1", playing());
		assertTrue(service.isPlaying());
		assertEquals(ScreenRun.TRACK_MILLIS, service.getDuration());

		command("NEXT", -1);
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Track 2", playing());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		command("PAUSE", -1);
		assertEquals("[Paused]", states.toString());
		command("PLAY", -1);
		assertEquals("[Playing]", states.toString());
		assertEquals("Track 2", playing());
	}

	@Test
	public void atATracksEndTheRepeatModeChoosesWhatPlays() {
		service.setPlaylist(shipped());
		service.errorCount = 0;
		command("PLAY", 0);
		toTrackEnd();
		// In the starting repeat mode, the end of track 1 moves on to track 2, and the end of the
		// last track stops playback.
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Track 2", playing());
		toTrackEnd();
		assertEquals("[Stopped]", states.toString());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last track (index 1) back to the first.
		command("PLAY", 1);
		toTrackEnd();
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Track 1", playing());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays the same track, so the index stays 0.
		toTrackEnd();
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Track 1", playing());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aPlayForAnUnloadedPlaylistWaitsForItsManagerToLoadIt() throws Exception {
		// The intent names a playlist the service has not loaded and carries a PendingIntent that
		// asks the playlist's manager to load it from a JSON file.
		Intent play = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(APP + "extra.TRACK_INDEX", 0);
		play.putExtra(APP + "extra.PLAYLIST_ID", APP + "Audio548189");
		play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio548189_PlaylistManager.getPrefix());
		play.putExtra(APP + "extra.TITLE", "Track 2");
		play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio548189_PlaylistManager.createLoadIntent(app, "Audio548189_playlist.json"), 0));
		app.startService(play);
		ScreenRun.settle();
		// The first attempt comes before the JSON file exists: it ends with one error broadcast
		// and a stopped service.
		assertEquals(1, errors.size());
		assertTrue(service.isStopped());

		// Saves the shipped playlist under the file name the load intent uses. The retried intent
		// then plays "Track 2" even though its index is 0, so the title picks the track.
		new Playlist.PlaylistLoader(shipped()).save(app, "Audio548189_playlist.json");
		app.startService(play);
		ScreenRun.settle();
		assertEquals(APP + "Audio548189", service.getPlaylist().id);
		assertEquals("Track 2", playing());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatFailsIsSkippedUntilEveryTrackHasFailed() {
		Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander(APP + "Audio548189", "Audio548189/playlist_990684_683406_548189");
		// The first track's asset does not exist: one error is broadcast and playback moves on to
		// track 2.
		service.setPlaylist(missing.expand(new String[] {"gone.wav", "track2.wav"}, new String[] {"Gone", "Track 2"},
				new String[] {"", ""}, new String[] {"asset", "asset"}).build());
		service.errorCount = 0;
		command("PLAY", 0);
		assertEquals(1, errors.size());
		assertEquals("Track 2", playing());
		assertTrue(service.isPlaying());

		missing = new Playlist.PlaylistExpander(APP + "Audio548189", "Audio548189/playlist_990684_683406_548189");
		service.setPlaylist(missing.expand(new String[] {"gone.wav", "lost.wav"}, new String[] {"Gone", "Lost"},
				new String[] {"", ""}, new String[] {"asset", "asset"}).build());
		service.errorCount = 0;
		errors.clear();
		command("PLAY", 0);
		// With both assets missing, each track fails once (two errors) and the service ends
		// Stopped instead of cycling through the tracks.
		assertEquals(2, errors.size());
		assertEquals("Stopped", states.get(states.size() - 1));
	}
}
