/*
 * Drives the player screen end to end under Robolectric through ScreenRun, whose list, row, click,
 * settle and advance calls act on the running screen. The tests cover the playback controls and
 * time display, the shuffle and repeat toggles against their toasts and stored preferences, and
 * the share and go-to-current-track menu items. After each test, close tears down the screen and
 * both services, so the order of the tests does not matter.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio548189Test {

	/**
	 * Set by each test; close assumes it is set, so every test must open a screen first.
	 */
	private ScreenRun run;

	/** Closes the screen and its services, so no receiver of theirs outlives the test. */
	@After
	public void close() {
		// Pause, stop and destroy in the order the activity lifecycle requires.
		run.controller.pause().stop().destroy();
		ScreenRun.service(AudioService.class).onDestroy();
		ScreenRun.service(AudioCacheService.class).onDestroy();
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsDriveIt() throws Exception {
		run = ScreenRun.openFromDashboard(1);
		// The screen opened with 1 holds exactly two tracks, which the next asserts check by
		// title.
		assertEquals(2, run.list().getAdapter().getItemCount());
		assertEquals("Track 1", text(run.row(0), R.id.track_row_title));
		assertEquals("Track 2", text(run.row(1), R.id.track_row_title));

		run.row(1).performClick();
		run.settle();
		// 3.5 s of playback shows "0:03" because TimeFormat truncates, and the progress in
		// milliseconds is checked as a range between 3000 and 4000.
		run.advance(3500);
		assertPlaying(run, true);
		assertEquals("Track 2", text(run.screen, R.id.track_title));
		assertEquals("0:03", text(run.screen, R.id.time_current));
		assertEquals("0:10", text(run.screen, R.id.time_total));
		int progress = seekBar(run).getProgress();
		assertTrue(progress >= 3000 && progress < 4000);

		run.click(R.id.pause);
		run.advance(2000);
		assertPlaying(run, false);
		// While paused, 2 s more leave the time at "0:03" and the progress below 4000.
		assertEquals("0:03", text(run.screen, R.id.time_current));
		assertTrue(seekBar(run).getProgress() < 4000);
		run.click(R.id.play);
		assertPlaying(run, true);

		SeekBar seekBar = seekBar(run);
		// Calls the listener directly as a user drag (fromUser true) to 7000 ms; 2 s later the
		// progress must be at least 8000, showing that the seek took effect and playback went on.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		run.advance(2000);
		assertTrue(seekBar.getProgress() >= 8000);

		// prev from Track 2 goes to Track 1 and next returns to it; the screen's title follows
		// each step.
		run.click(R.id.prev);
		assertEquals("Track 1", text(run.screen, R.id.track_title));
		run.click(R.id.next);
		assertEquals("Track 2", text(run.screen, R.id.track_title));

		// Stop from the options menu rewinds: play shows again and the time reads "0:00".
		shadowOf(run.screen).clickMenuItem(R.id.stop);
		run.settle();
		assertPlaying(run, false);
		assertEquals("0:00", text(run.screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeFromIndicatorsAndMenuAndAreKept() throws Exception {
		run = ScreenRun.openFromDashboard(1);
		// The modes are kept in the screen's private preferences under PLAYLIST_MODE and
		// REPEAT_MODE, which are read here to check what was stored.
		SharedPreferences prefs = run.screen.getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", Context.MODE_PRIVATE);

		run.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		// Each tap on the repeat indicator steps the mode, from off to the current song and then
		// to all songs.
		run.click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		run.click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// The menu sets the modes without a toast; its checked items show them.
		shadowOf(run.screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		shadowOf(run.screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		// After the menu turned repeat off, one tap goes back to repeating the current song, so
		// the indicator follows the state the menu set.
		run.click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		shadowOf(run.screen).clickMenuItem(R.id.shuffle_mode_on);
		// Likewise, shuffle turned on by the menu is turned off by the next tap.
		run.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheListeningTextAndGotoScrollsToThePlayingTrack() throws Exception {
		run = ScreenRun.openFromDashboard(1);
		run.row(1).performClick();
		run.settle();
		run.advance(1000);

		shadowOf(run.screen).clickMenuItem(R.id.share);
		// The next started activity is the share intent, carrying the playing track's title in
		// EXTRA_TEXT.
		Intent sent = shadowOf(run.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));

		// A list one pixel high shows one row: the one it is scrolled to.
		RecyclerView list = run.list();
		LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
		// Scrolled to the top first, so the go-to item has to move the list.
		layout.scrollToPosition(0);
		list.measure(1080, 1);
		list.layout(0, 0, 1080, 1);
		assertEquals(0, layout.findFirstVisibleItemPosition());
		shadowOf(run.screen).clickMenuItem(R.id.goto_current_track);
		// Measured and laid out again to apply the pending scroll before the first visible
		// position is read.
		list.measure(1080, 1);
		list.layout(0, 0, 1080, 1);
		assertEquals(1, layout.findFirstVisibleItemPosition());
	}

	private static void assertPlaying(ScreenRun run, boolean playing) {
		// Play and pause swap through GONE, so exactly one of them is visible.
		assertEquals(playing ? View.GONE : View.VISIBLE, run.screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, run.screen.findViewById(R.id.pause).getVisibility());
	}

	private static SeekBar seekBar(ScreenRun run) {
		return (SeekBar) run.screen.findViewById(R.id.seekbar);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
