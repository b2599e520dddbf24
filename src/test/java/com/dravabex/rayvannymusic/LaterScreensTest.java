/*
 * Opens three later screens from their dashboard tiles and runs the same checks on each. The list
 * must match the title array, and a row tap must play. Seek, pause, next, previous and stop must
 * reach AudioService and swap the play and pause buttons. The row context menu must carry its
 * entries, and the shuffle and repeat indicators must cycle modes that are saved to
 * SharedPreferences. A separate test checks that shuffling redraws the rows around the playing
 * track and that the go-to-current entry scrolls the list to it.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Screens 548200, 548201 and 548202, each opened from its own dashboard tile. */
@RunWith(RobolectricTestRunner.class)
public class LaterScreensTest {

	@Test
	public void audio548200PlaysItsListAndKeepsItsModes() throws Exception {
		checkScreen(9, R.array.Audio548200_track_titles);
	}

	@Test
	public void audio548201PlaysItsListAndKeepsItsModes() throws Exception {
		checkScreen(10, R.array.Audio548201_track_titles);
	}

	@Test
	public void audio548202PlaysItsListAndKeepsItsModes() throws Exception {
		checkScreen(11, R.array.Audio548202_track_titles);
	}

	@Test
	public void shuffleRedrawsTheRowsAndGotoScrollsToThePlayingTrack() throws Exception {
		ScreenRun run = ScreenRun.openFromDashboard(9);
		run.row(0).performClick();
		ScreenRun.settle();
		Playlist playlist = ((AudioService) ScreenRun.service(AudioService.class)).getPlaylist();
		String playing = playlist.getItem(0).title;
		// Shuffle on reshuffles each time: ask until the playing track has moved.
		for (int i = 0; i < 50 && playlist.isCurrentIndex(0); i++) {
			shadowOf(run.screen).clickMenuItem(R.id.shuffle_mode_on);
		}
		int current = playlist.getCurrentIndex();
		assertEquals(playing, playlist.getItem(current).title);
		// The rows are redrawn: the playing title sits at its new index with its indicator shown,
		// and row 0 shows the track that moved there, with its indicator hidden.
		assertEquals(playing, text(run.row(current), R.id.track_row_title));
		assertEquals(View.VISIBLE, run.row(current).findViewById(R.id.track_row_indicator).getVisibility());
		assertEquals(playlist.getItem(0).title, text(run.row(0), R.id.track_row_title));
		assertEquals(View.INVISIBLE, run.row(0).findViewById(R.id.track_row_indicator).getVisibility());

		// A list one pixel high shows one row: the one it is scrolled to.
		RecyclerView list = run.list();
		LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
		layout.scrollToPosition(0);
		list.measure(1080, 1);
		list.layout(0, 0, 1080, 1);
		shadowOf(run.screen).clickMenuItem(R.id.goto_current_track);
		// The scroll asked for by the menu only takes effect on the next measure and layout pass.
		list.measure(1080, 1);
		list.layout(0, 0, 1080, 1);
		assertEquals(current, layout.findFirstVisibleItemPosition());
	}

	private static void checkScreen(int tile, int titlesId) throws Exception {
		ScreenRun run = ScreenRun.openFromDashboard(tile);
		String[] titles = run.screen.getResources().getStringArray(titlesId);
		assertEquals(titles.length, run.list().getAdapter().getItemCount());
		assertEquals(titles[0], text(run.row(0), R.id.track_row_title));

		// A tap on a row plays it: its title shows and pause replaces play.
		run.row(0).performClick();
		ScreenRun.settle();
		AudioService player = (AudioService) ScreenRun.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertTrue(text(run.screen.getWindow().getDecorView(), R.id.track_title).contains(titles[0]));
		assertPlaying(run, true);

		// Seek, pause, play again.
		SeekBar seekBar = (SeekBar) run.screen.findViewById(R.id.seekbar);
		// Calls the listener as if the user had dragged to 4000 ms, so the player's position
		// afterwards is at least that.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		ScreenRun.settle();
		assertTrue(player.getPosition() >= 4000);
		run.click(R.id.pause);
		assertTrue(player.isPaused());
		assertPlaying(run, false);
		run.click(R.id.play);
		assertTrue(player.isPlaying());
		assertPlaying(run, true);

		// Next and previous move the service's track; the menu's stop stops it.
		run.click(R.id.next);
		assertEquals(titles[1], player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		assertTrue(text(run.screen.getWindow().getDecorView(), R.id.track_title).contains(titles[1]));
		run.click(R.id.prev);
		assertEquals(titles[0], player.getCurrentItem().title);
		shadowOf(run.screen).clickMenuItem(R.id.stop);
		ScreenRun.settle();
		assertTrue(player.isStopped());
		assertPlaying(run, false);

		// The row's context menu offers track info, the sounds, share and the playback entries;
		// share sends the track.
		ContextMenuBuilder menu = new ContextMenuBuilder(run.screen);
		// Titles are gathered in menu order, so an index in entries is also the item's index in
		// the menu.
		run.row(1).createContextMenu(menu);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			entries.add(menu.getItem(i).getTitle().toString());
		}
		for (int entry : new int[] {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
				R.string.audio_context_menu_share, R.string.audio_context_menu_play, R.string.audio_context_menu_pause,
				R.string.audio_context_menu_stop, R.string.audio_context_menu_restart}) {
			assertTrue(run.screen.getString(entry), entries.contains(run.screen.getString(entry)));
		}
		// Track info shows the row's track; share sends it.
		run.screen.onContextItemSelected(entry(menu, entries, run.screen.getString(R.string.audio_context_menu_track_info)));
		ScreenRun.settle();
		assertEquals(titles[1], text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		run.screen.onContextItemSelected(entry(menu, entries, run.screen.getString(R.string.audio_context_menu_share)));
		Intent sent = shadowOf(run.screen).getNextStartedActivity();
		// Share may be wrapped in a chooser; in that case the inner intent is checked.
		Intent chosen = Intent.ACTION_CHOOSER.equals(sent.getAction()) ? (Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		assertTrue(chosen.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

		// Shuffle and repeat indicators change the modes and keep them (last: shuffling reorders
		// the rows).
		SharedPreferences prefs = run.screen.getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", 0);
		run.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);
		run.click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		// Successive presses of the repeat indicator give ONE_TRACK and then ALL_TRACKS, while the
		// shuffle indicator toggles between SHUFFLE and SEQUENTIAL.
		run.click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		run.click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	private static void assertPlaying(ScreenRun run, boolean playing) {
		// While playing, play is GONE and pause is VISIBLE; otherwise the two are swapped.
		assertEquals(playing ? View.GONE : View.VISIBLE, run.screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, run.screen.findViewById(R.id.pause).getVisibility());
	}

	private static MenuItem entry(ContextMenuBuilder menu, List<String> entries, String title) {
		return menu.getItem(entries.indexOf(title));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
