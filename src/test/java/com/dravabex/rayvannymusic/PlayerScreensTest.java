/*
 * Opens five player screens from their dashboard tiles and runs one shared scenario on each
 * through checkScreen. The scenario covers the two-track list, row taps, prev and next, seeking,
 * pause, play and stop, the row context menu with share and track info, and the shuffle and repeat
 * indicators stored in preferences. Three of the screens then go through checkHelpers, which
 * checks that the info callbacks and runnables each screen creates are that screen's own classes
 * and tries their failure paths. Both helpers read playback from the AudioService instance that
 * ScreenRun.service returns, so checkHelpers relies on checkScreen having filled that service's
 * playlist first.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 10: the five screens built on PlayerActivity, each run from its own dashboard tile. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

	@Test
	public void audio548188PlaysItsTracks() throws Exception {
		// The first argument is the tile's position on the dashboard and the second is the exact
		// class that tile must open; any other class fails the getClass comparison inside
		// checkScreen.
		checkScreen(0, Audio548188.class);
	}

	@Test
	public void audio548190PlaysItsTracks() throws Exception {
		checkScreen(2, Audio548190.class);
	}

	@Test
	public void audio548193PlaysItsTracksAndUsesItsOwnInfoHelpers() throws Exception {
		// The returned instance is the screen that just ran the scenario, so the helper checks see
		// the playlist it loaded into the service.
		PlayerActivity screen = checkScreen(5, Audio548193.class);
		checkHelpers(screen, Audio548193TrackResultCallback.class, Audio548193TrackInfoCallback.class, Audio548193TrackInfoFallback.class, Audio548193TrackInfoUnavailable.class);
	}

	@Test
	public void audio548195PlaysItsTracksAndUsesItsOwnInfoHelpers() throws Exception {
		PlayerActivity screen = checkScreen(6, Audio548195.class);
		checkHelpers(screen, Audio548195TrackResultCallback.class, Audio548195TrackInfoCallback.class, Audio548195TrackInfoFallback.class, Audio548195TrackInfoUnavailable.class);
	}

	@Test
	public void audio548199PlaysItsTracksAndUsesItsOwnInfoHelpers() throws Exception {
		PlayerActivity screen = checkScreen(8, Audio548199.class);
		checkHelpers(screen, Audio548199TrackResultCallback.class, Audio548199TrackInfoCallback.class, Audio548199TrackInfoFallback.class, Audio548199TrackInfoUnavailable.class);
	}

	/**
	 * The parameters are compared by exact runtime class through getClass, so a subclass of the
	 * expected helper would also fail. The item is the service's first track, which exists only
	 * because checkScreen has already played this screen's playlist.
	 */
	private static void checkHelpers(PlayerActivity screen, Class<?> stream, Class<?> tags, Class<?> noInfo, Class<?> error) {
		AudioItem item = ((AudioService) ScreenRun.service(AudioService.class)).getPlaylist().getItem(0);
		assertEquals(stream, screen.createStreamInfoCallback(item).getClass());
		assertEquals(tags, screen.createTagInfoCallback(item).getClass());
		assertEquals(noInfo, screen.createNoInfoRunnable(item).getClass());
		assertEquals(error, screen.createErrorRunnable().getClass());

		// A failed stream fetch keeps the url only for codes -1 and -3; the error runnable toasts.
		screen.createStreamInfoCallback(item).onError("http://a/", -1);
		screen.createStreamInfoCallback(item).onError("http://b/", 404);
		assertEquals("http://a/", screen.lastFailedUrl);
		screen.createStreamInfoCallback(item).onError("http://c/", -3);
		assertEquals("http://c/", screen.lastFailedUrl);
		// The toast text is compared with the string resource rather than a literal, so the check
		// follows whatever text that resource holds.
		screen.createErrorRunnable().run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Every screen must show exactly two rows with "Track 2" second, because the scenario taps row
	 * 1 and expects that title. The steps depend on each other: prev and next assume Track 2 is
	 * playing, and the shuffle and repeat checks assume the modes start from sequential and no
	 * repeat.
	 */
	private static PlayerActivity checkScreen(int tile, Class<? extends PlayerActivity> type) throws Exception {
		ScreenRun run = ScreenRun.openFromDashboard(tile);
		PlayerActivity screen = (PlayerActivity) run.screen;
		assertEquals(type, screen.getClass());
		assertEquals(2, run.list().getAdapter().getItemCount());
		assertEquals("Track 2", ((TextView) run.row(1).findViewById(R.id.track_row_title)).getText().toString());
		AudioService player = (AudioService) ScreenRun.service(AudioService.class);

		// A tap on a row plays that track; its title shows and pause takes the place of play.
		run.row(1).performClick();
		// Playback state is checked only after ScreenRun.settle, because the tap reaches the
		// service and not the player directly.
		ScreenRun.settle();
		assertTrue(player.isPlaying());
		assertEquals("Track 2", player.getCurrentItem().title);
		assertTrue(text(screen, R.id.track_title).contains("Track 2"));
		assertPlaying(screen, true);

		// From Track 2, prev must give Track 1 and next must return to Track 2; this holds while
		// shuffle is still off, and it is switched on only later.
		run.click(R.id.prev);
		assertEquals("Track 1", player.getCurrentItem().title);
		run.click(R.id.next);
		assertEquals("Track 2", player.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The shadow's listener is called directly with fromUser true, as a drag would; the
		// progress value 6000 must reach the service unchanged as its position.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		ScreenRun.settle();
		assertEquals(6000, player.getPosition());

		run.click(R.id.pause);
		assertTrue(player.isPaused());
		assertPlaying(screen, false);
		run.click(R.id.play);
		assertTrue(player.isPlaying());
		// Stop is an options-menu item and not a view, so it is triggered through the shadow's
		// clickMenuItem instead of run.click.
		shadowOf(screen).clickMenuItem(R.id.stop);
		ScreenRun.settle();
		assertTrue(player.isStopped());
		assertPlaying(screen, false);

		// A row's context menu offers track info, the sounds, share and the playback entries;
		// asset tracks offer no download.
		ContextMenu menu = new ContextMenuBuilder(screen);
		// A ContextMenuBuilder lets the row fill a real menu without a long press, so the entries
		// can be read by title.
		run.row(1).createContextMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		for (int id : new int[] {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
				R.string.audio_context_menu_share, R.string.audio_context_menu_play, R.string.audio_context_menu_pause,
				R.string.audio_context_menu_stop, R.string.audio_context_menu_restart}) {
			// The collected titles are the failure message, so a missing entry shows the whole
			// menu that was actually built.
			assertTrue(titles.toString(), titles.contains(screen.getString(id)));
		}
		assertFalse(titles.contains(screen.getString(R.string.audio_context_menu_download)));

		// Share sends the track; track info shows its title and description.
		screen.onContextItemSelected(menu.getItem(titles.indexOf(screen.getString(R.string.audio_context_menu_share))));
		// Entries are found by their title's index, because the tests do not fix the menu's order.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		// The share may arrive wrapped in a chooser; in that case the actual send intent is its
		// EXTRA_INTENT.
		Intent share = Intent.ACTION_CHOOSER.equals(sent.getAction()) ? (Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Track 2"));
		screen.onContextItemSelected(menu.getItem(titles.indexOf(screen.getString(R.string.audio_context_menu_track_info))));
		ScreenRun.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Sample tone, one second, higher pitch", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

		// Shuffle and repeat taps change the service's modes and are kept for every audio screen.
		SharedPreferences prefs = screen.getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", 0);
		// The preference file has a fixed name that is not tied to this screen, and the modes are
		// stored as enum names such as SHUFFLE.
		run.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);
		// Repeat steps through its modes one per tap: the first tap gives ONE_TRACK and the second
		// ALL_TRACKS. Shuffle toggles between SHUFFLE and SEQUENTIAL, so the scenario ends
		// sequential, with repeat still at ALL_TRACKS.
		run.click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		run.click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		run.click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		return screen;
	}

	/**
	 * Play and pause swap between GONE and VISIBLE, so exactly one of them is shown in either
	 * state.
	 */
	private static void assertPlaying(PlayerActivity screen, boolean playing) {
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	private static String text(PlayerActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
