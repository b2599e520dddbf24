/*
 * Checks three audio screens end to end through ScreenRun. Each is opened from its dashboard tile
 * and exercised through its play controls, seek bar, options menu, row context menu and shuffle
 * and repeat indicators. Every effect is read back from the shared AudioService instance and the
 * screen's views. A separate test opens one screen directly with an AutoPlayTrack extra and checks
 * that recreating the activity keeps the track the user chose and its position.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Issue 8: the screens Audio548191, Audio548192 and Audio548196, each run from its own tile. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJoinedTest {

	@Test
	public void audio548191PlaysItsTracks() throws Exception {
		// Tile positions 3, 4 and 7 must launch these screens; if the dashboard order differs, the
		// class check in checkScreen fails.
		checkScreen(ScreenRun.openFromDashboard(3), Audio548191.class);
	}

	@Test
	public void audio548192PlaysItsTracks() throws Exception {
		checkScreen(ScreenRun.openFromDashboard(4), Audio548192.class);
	}

	@Test
	public void audio548196PlaysItsTracks() throws Exception {
		checkScreen(ScreenRun.openFromDashboard(7), Audio548196.class);
	}

	@Test
	public void anAutoPlayTrackPlaysOnceAndARotationDoesNotRestartIt() throws Exception {
		ScreenRun.giveMedia();
		ScreenRun.hostServices();
		// AutoPlayTrack 1 selects the second row, so the player starts on Track 2 without any tap.
		ScreenRun run = ScreenRun.open(new Intent(RuntimeEnvironment.getApplication(), Audio548196.class).putExtra("AutoPlayTrack", 1));
		// service() returns the cached instance created by hostServices, which is the one the
		// screen bound to.
		AudioService player = (AudioService) ScreenRun.service(AudioService.class);
		assertEquals("Track 2", player.getCurrentItem().title);
		// The user picks another track, then turns the device.
		run.row(0).performClick();
		ScreenRun.settle();
		// Playing 3000 ms of the 10000 ms track gives a position that shows, after the recreate,
		// whether playback went on or started again at 0.
		run.advance(3000);
		assertEquals("Track 1", player.getCurrentItem().title);

		// recreate destroys the activity and builds a new one from saved state with the same
		// intent. If the new instance applied AutoPlayTrack again, the player would switch back to
		// Track 2.
		run.controller.recreate();
		ScreenRun.settle();
		assertEquals("Track 1", player.getCurrentItem().title);
		assertTrue(player.getPosition() >= 3000);
	}

	/**
	 * The steps build on each other, so their order matters. prev and next need a playing track,
	 * the play and pause visibility check follows pause, and stop comes after pause.
	 */
	private static void checkScreen(ScreenRun run, Class<? extends Activity> type) throws Exception {
		Activity screen = run.screen;
		assertEquals(type, screen.getClass());
		// Exactly two rows; the Track 1 and Track 2 titles below rely on it.
		assertEquals(2, run.list().getAdapter().getItemCount());
		AudioService player = (AudioService) ScreenRun.service(AudioService.class);

		// A tap on a row plays that track; the title shows and pause takes the place of play.
		run.row(1).performClick();
		ScreenRun.settle();
		assertTrue(player.isPlaying());
		assertEquals("Track 2", player.getCurrentItem().title);
		assertTrue(((TextView) screen.findViewById(R.id.track_title)).getText().toString().contains("Track 2"));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// From Track 2, prev gives Track 1 and next returns to Track 2, so each button steps by
		// one while shuffle is still off.
		run.click(R.id.prev);
		assertEquals("Track 1", player.getCurrentItem().title);
		run.click(R.id.next);
		assertEquals("Track 2", player.getCurrentItem().title);
		assertTrue(player.isPlaying());

		// A drag on the seek bar moves the playback position.
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it; 6000 ms
		// lies within the 10000 ms track length from ScreenRun.giveMedia.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		ScreenRun.settle();
		assertEquals(6000, player.getPosition());

		run.click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Stop is an options menu item, not a view, so it goes through clickMenuItem and needs its
		// own settle.
		shadowOf(screen).clickMenuItem(R.id.stop);
		ScreenRun.settle();
		assertTrue(player.isStopped());

		// A row's context menu offers the track entries; asset tracks cannot be downloaded.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		run.row(0).createContextMenu(menu);
		List<String> titles = new ArrayList<>();
		// The titles are collected so that a failing check prints the whole menu.
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		for (int id : new int[] {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
				R.string.audio_context_menu_share}) {
			assertTrue(titles.toString(), titles.contains(screen.getString(id)));
		}
		assertFalse(titles.contains(screen.getString(R.string.audio_context_menu_download)));

		// Its share entry sends the track's title; its track info entry opens the info dialog.
		screen.onContextItemSelected(menu.getItem(titles.indexOf(screen.getString(R.string.audio_context_menu_share))));
		// The started intent is the SEND itself, not a chooser wrapping it.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Track 1"));
		screen.onContextItemSelected(menu.getItem(titles.indexOf(screen.getString(R.string.audio_context_menu_track_info))));
		ScreenRun.settle();
		// getLatestDialog returns the most recently created dialog, which here must be the track
		// info one.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

		// Shuffle and repeat taps reach the player and are stored for every audio screen.
		SharedPreferences prefs = screen.getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", Context.MODE_PRIVATE);
		run.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
		// Repeat moves to ONE_TRACK on the first tap and ALL_TRACKS on the second, while shuffle
		// toggles between SHUFFLE and SEQUENTIAL.
		run.click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		run.click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		run.click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}
}
