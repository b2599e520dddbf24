/*
 * Runs a track-list player screen that controls a bound playback service and a bound cache
 * service, and gets its playlist from a playlist manager service through intents and local
 * broadcasts. In onCreate the playlist is either built straight from resource arrays or requested
 * from the manager as a saved JSON file, and PlaylistManagerReceiver later installs whatever the
 * manager loads or expands. onStart binds both services and registers three receivers; onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so all service and receiver
 * work is confined to the started state. Playback commands leave as startService intents, and
 * state comes back through AudioServiceReceiver broadcasts and the one-second progressUpdater
 * poll. Context menu items carry the track index as item id and the action as group id. Ringtone
 * actions go through the write-settings step and the storage-permission step before
 * SetRingtoneService is started.
 */
package com.dravabex.rayvannymusic;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Android Audio Activity
 *
 * Displays a list of tracks with play and seek functions.
 */

public class Audio548192 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean enabled = true;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether this activity's theme matches
	 * "material".
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	
	/**
	 * -1 marks "not chosen yet"; onCreate replaces it with AccentColors.getDefault, and its name
	 * is the fallback text in the share intents.
	 */
	int accentColor = -1;
	
	private int toolbarColor;
	
	private String statusText;
	
	/**
	 * Carry a ringtone, notification or alarm request (codes 1 to 3) and its track index across
	 * the write-settings screen, the permission dialogs and the permission callback; -1 in either
	 * means nothing is pending, and every exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Text of the track info dialog (id 2), filled by setTrackInfo, read by onPrepareDialog and
	 * carried through onSaveInstanceState so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Toast toast = null;
	/**
	 * Starting tints for the controls until applyThemeColors derives real ones; shuffle and repeat
	 * indicators switch between the two to show on and off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	private View trackInfoView;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called; onStart binds only when both are false, and onStop unbinds when
	 * either is set, so one bind is matched by one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * The no-argument Handler uses the looper of the constructing thread, so posts from the
	 * metadata task callbacks run on the UI thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh start, or -1; whichever of
	 * onServiceConnected and refreshTrackList first finds both a playlist and the service plays it
	 * and resets it so it plays once. autoPlayPending asks for track 0 in the same way.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Set true when a configuration-change instance is retained and reset in onPause.
	 */
	private boolean isRetaining;
	/**
	 * Item whose info is being fetched for dialog 3; it is saved as "GettingTrackInfo" so onCreate
	 * can tell a fetch was running, and cleared when the result is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;
	
	/**
	 * Whether the options menu keeps its refresh item; true for playlists the manager can expand,
	 * and carried through instance state.
	 */
	private boolean needRefreshAction;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is taken from serviceRef on the binder; it can come out null, which is
			// why the steps below test audioService before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			// Runs before the playlist handoff below, so at first it reflects whatever playlist
			// the service already holds; later broadcasts and playTrackAt refresh it again.
			refreshPlaybackControls();
			
			if (audioService != null) {
				// A paused service on this playlist makes the current time blink, matching what
				// AudioServiceReceiver does when a Paused broadcast arrives.
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						blinker.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// If the service has no playlist yet, hand it this activity's playlist.
					
					audioService.setPlaylist(playlist);
					// Each handoff of a playlist to the service resets its error count and turns
					// service-side auto play off; the same three steps recur wherever this class
					// calls setPlaylist.
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// The service already plays this playlist, so take over its instance.
					
					playlist = currentPlaylist;
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					
					// The adapter is pointed at the service's instance too, so the list rows and
					// the service share one current index.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				
				// An explicit auto-play track wins over the "play first track" request; both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}

			}
			
			// Icons follow the stored preferences, not the service's playlist, because
			// getShuffleMode and getRepeatMode read preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService itself is kept; only onDestroy drops the reference.
			serviceBound = false;
		}
		
	};
	
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder pattern as the player connection: the service comes out of serviceRef
			// and cacheBound is set only here, after the connection is made.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			
			// Both file calls run before CacheSyncTask starts, so the sync reads cache records
			// after this switch and merge.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio548192_cache.dat");
			
			// A new sync runs on every connection; host must be set before execute because
			// doInBackground reads the host's playlist and service fields, and onStop cancels the
			// task.
			cacheTask = new CacheSyncTask();
			cacheTask.host = Audio548192.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
		
	};
	
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each tick hides or shows the current time text; blinker.start is called when playback
	 * pauses, and stopBlinking stops it and leaves the text visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		
		// A Runnable that makes the current time text view blink.
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	/**
	 * Polls the service for its position once a second and writes it to the seek bar and the time
	 * text; it reposts itself only while the service reports playing, so a pause or stop ends the
	 * loop until refreshPlaybackControls posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
		
			if (seekBar == null) {
				return;
			}
			
			int seekPosition = audioService.getPosition();
			
			// -1 from getPosition means no position is known, and the time text shows "0:00" in
			// that case.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormat.format(seekPosition));
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying()) {
				// Posting through the seek bar ties the next tick to that view's message queue.
				seekBar.postDelayed(this, 1000L);
			}
		}
		
	};
	private AudioService audioService;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	private CacheSession cacheSession;
	private boolean playlistExpandable;
	int trackInfoScrollY;
	volatile String lastFailedUrl;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	boolean showingTrackInfo;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". If the
	 * item is shareable, " " and its URL follow. With no title only the URL is used, and the
	 * result is always wrapped in listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String description = "";
		
		if (item != null) {
			String listenTo = item.title;
			
			if (listenTo != null && listenTo.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Only the fields that are present go inside the brackets, joined by ", ": with no
				// artist, album "B" and year "2000" the title "Song" becomes "Song (B, 2000)".
				if (hasArtist || hasAlbum || hasYear) {
					listenTo += " (";
					
					if (hasArtist) {
						listenTo += artist;
						
						if (hasAlbum) {
							listenTo += ", " + album;
						}
						
						if (hasYear) {
							listenTo += ", " + year;
						}
					} else if (hasAlbum) {
						listenTo += album;
						
						if (hasYear) {
							listenTo += ", " + year;
						}
					} else if (hasYear) {
						listenTo += year;
					}
					
					listenTo += ")";
				}
				
				if (item.hasShareableUrl()) {
					if (listenTo.length() > 0) {
						listenTo += " ";
					}
					
					listenTo += item.url;
				}
				
				description = listenTo;
				
			} else {
				// Without a title the URL alone is used; an empty or null URL leaves description
				// as "" and only the listening_to wrapper remains.
				listenTo = item.url;
				
				if (listenTo != null && listenTo.length() > 0) {
					description = item.url;
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}

	/**
	 * trackIndex carries the playlist index of the chosen track, as passed from
	 * onContextItemSelected, and setRingtone takes it as its index argument. requestCode 1, 2 or 3
	 * picks ringtone, notification or alarm. It is also used as the permission request code, so
	 * onRequestPermissionsResult maps it back the same way.
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		
		// Only when WRITE_EXTERNAL_STORAGE is missing: with a rationale the confirm dialog asks
		// first and its OK requests the permission under pendingRequestCode, otherwise the request
		// goes out at once. Either way this method returns, and onRequestPermissionsResult
		// finishes the work using pendingTrackIndex.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio548192.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
				return;
			}
		}
		
		// Permission already held: act at once. An unknown code does nothing, and the pending
		// fields are cleared in every case.
		switch (requestCode) {
		default:
			break;
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds
	 * (86400000 ms is 24 hours; onCreate passes 0 while track info is shown or being fetched). The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
	 * PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent(
				"com.dravabex.rayvannymusic.Audio548192.PlaylistManager.action.LOAD", null,
				this, Audio548192_PlaylistManager.class);
		
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548192_playlist.json");
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void setTrackInfo(AudioItem item, TrackResult result) {
		String statusString;
		
		// Null and the TrackResult.empty() instance, compared by reference, both mean "no stream
		// status".
		if (result != null && result != TrackResult.empty()) {
			String newline = System.getProperty("line.separator");
			
			// With a song title, the dialog title becomes the track title, a blank line, then the
			// song: "Radio" and "Tune" give "Radio", two line separators, "Tune".
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			
			// A nonzero status picks the online string; the listener counts, peak, maximum and
			// bitrate follow on separate lines and are shown in the status section of the dialog.
			statusString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ newline + getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			statusString = "";
		}
		
		trackInfoShoutcast = statusString;
		// Artist, album and year are emptied here, so onPrepareDialog hides those rows for info
		// set by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be reached from a background task's callback, so the dialog work is posted to the UI
	 * thread: the progress dialog (3) is removed, the text fields are filled, scrolling restarts
	 * at the top and the info dialog (2) is shown. The task and item references are cleared before
	 * the post.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		metadataTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
				
			});
		}
	}
	
	void finishTrackInfoRequest() {
		metadataTask = null;
	}
	
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	
	void clearPendingTrackItem() {
		pendingItem = null;
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, stores it under
	 * "PLAYLIST_MODE" and shows an optional toast; a null or empty message shows nothing.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = shuffleMode;
			
			// The list is redrawn after shuffling because the adapter shows the playlist in its
			// current order.
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		
		Playlist currentPlaylist = null;
		
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		
		if (currentPlaylist != null) {
			currentPlaylist.playlistMode = shuffleMode;
			
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				// The service's playlist is shuffled only when hasSameOrder reports it differs
				// from the activity's, so a playlist that hasSameOrder reports as matching, such
				// as the service holding the instance just shuffled above, is not shuffled again.
				boolean samePlaylist = playlist != null && currentPlaylist.hasSameOrder(playlist);
				
				if (!samePlaylist) {
					currentPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences preferences = getPrefs();
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE is tinted activeColor and SEQUENTIAL inactiveColor; any other mode resets the icon,
	 * tints it inactive and returns early.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null) {
			int color;
			
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			
			shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends up
	 * tinted inactiveColor, the other two activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			int color;
			
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			
			indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, updates the icon, stores it
	 * under "REPEAT_MODE" and shows an optional toast; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences preferences = getPrefs();
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, so each caller switches on the button id; the cancel
	 * listener covers back-press and outside taps, which press neither button.
	 */
	private void showConfirmDialog(
			String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// The pause button shows only while playing and while the service holds this activity's
		// playlist; in every other case play is visible and pause is gone, so exactly one of the
		// two found buttons is shown.
		int state = playing && isCurrentPlaylistPlaying()?1:0;
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (state == 1) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (state == 1) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called from CacheSyncTask's background thread; it needs a connected cache service and a
	 * non-empty name, and checks the path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * False for a null URL and for the URL whose last status fetch came back empty; true
	 * otherwise.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * One Toast is created and reused, so a new message replaces the one on screen instead of
	 * queueing behind it; null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * OK opens the system screen that lets this package write settings, under request code 50;
	 * onActivityResult picks the flow up again from the pending fields. Cancel, back or any other
	 * button drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.dravabex.rayvannymusic"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void applyThemeColors(int toolbarTextColor) {
		// -1 means no toolbar text color was supplied, so activeColor is derived from the toolbar
		// theme attribute; if that attribute is 0, the previous activeColor stays.
		if (toolbarTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = toolbarTextColor;
		}
		
		// inactiveColor equals activeColor unless a toolbar theme exists to derive a dimmer
		// variant from it.
		inactiveColor = activeColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0) {
			// Play, pause, title, times, previous and next get activeColor; shuffle and repeat get
			// inactiveColor here, and updateShuffleIcon and updateRepeatIcon switch them to
			// activeColor when their mode is on.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		
		ImageView playImage = (ImageView)findViewById(R.id.play);
		
		if (playImage != null) {
			playImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		
		ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
		
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextIndicator = (ImageView)findViewById(R.id.next);
		
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for a ringtone, that the device has a voice radio; each
	 * failure ends with a toast. On success SetRingtoneService gets the item, the playlist folder
	 * and the type, and reports back through broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// 1 is the value of RingtoneManager.TYPE_RINGTONE, so notification and alarm
					// sounds pass this check on devices without telephony.
					if (!hasVoiceRadio() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					
					intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The item is looked up through the adapter, so nothing plays before refreshTrackList has
	 * created it, and nothing plays without a connected service. When both exist, the activity's
	 * playlist is handed over and a play intent carries the index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		item = adapter != null?(AudioItem)adapter.getItem(index):null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;
			
			// playTrackAt can run before the connection exists; it then binds with the same play
			// intent, and onServiceConnected refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackControls();
			}
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String getRingtoneTypeLabel(int type) {
		int stringResId;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	/**
	 * statusText keeps the last title shown; it is saved in instance state and compared with the
	 * no_track string by refreshPlaybackControls and the Stopped broadcast.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds a playlist shell with the fixed name, class id and stored modes, gives it to the
	 * manager through setCurrentPlaylist before startService, and sends the EXPAND intent with the
	 * resource array ids and the file to save to. The refresh spinner runs until a
	 * PLAYLIST_EXPANDED broadcast or an ERROR broadcast with ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dravabex.rayvannymusic.Audio548192.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio548192_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander;
		
		expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio548192/playlist_990684_683406_548192";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		
		Playlist expandablePlaylist = expander.build();
		
		Audio548192_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548192_track_files);
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548192_track_titles);
		intent.putExtra(
				"com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548192_track_descriptions);
		intent.putExtra(
				"com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548192_track_types);
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548192_playlist.json");
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState under "listIndex" in the activity's private preferences (a
	 * different file from getPrefs).
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio548192));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			
			// Auto play starts only when the service is stopped, or paused on another playlist;
			// playback already running is not interrupted, but the request is still cleared.
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending: return before clearing autoPlayPending.
				return;
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, unlike getPreferences, so shuffle and repeat settings are read by
	 * name rather than from this activity's private file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to OFF when the key is missing; valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallbacks
	 * below run only if no preferences object came back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.PlaylistMode shuffleMode = null;
		
		if (preferences != null) {
			shuffleMode = Playlist.PlaylistMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playlistMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	private void savePlaybackState() {
		// Saves the first fully visible row, where -1 (no row fully visible) becomes 0, plus the
		// playlist's player state and current index; refreshTrackList reads "listIndex" back.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Writing system settings needs a runtime grant only from API level 23; older versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone menu entry and blocks ringtone setting.
	 */
	private boolean hasVoiceRadio() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before the options menu exists there is no item to attach the spinner to, so
	 * startProgressWhenReady asks onCreateOptionsMenu to start it; the flag also survives
	 * recreation through instance state.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackControls() {
	
		// Looked up on every call because onStop clears the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar == null) {
			return;
		}
		
		// If the service is missing or holds another playlist, the controls reset to "no track":
		// seek bar disabled at 0, both times "0:00", play shown, blinking stopped and rows
		// redrawn.
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
			return;
		}
		
		seekBar.setEnabled(true);
		
		// Until the service is prepared no duration is known, so only the progress is reset. Once
		// prepared the bar's maximum is the duration, so a duration of 180000 and position of
		// 60000 put the thumb a third of the way along.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			
			// A title already on screen is kept unless it is missing or the no_track text.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			int currentPosition = audioService.getPosition();
			
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormat.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			int duration = audioService.getDuration();
			
			if (duration != -1) {
				setTotalTimeText(TimeFormat.format(duration));
			} else {
				setTotalTimeText("0:00");
			}
			
			// Restarts the once-a-second progressUpdater, which stops itself when playback stops.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
			
		} else {
			seekBar.setProgress(0);
		}
		
		// The listener is replaced on every refresh. Only a user drag seeks, and only when the
		// service holds this playlist; the time text follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
					
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});
		// Runs for both prepared and unprepared states, so the play or pause button matches the
		// service after each refresh.
		updatePlayPauseVisibility(audioService.isPlaying());
	}

	/**
	 * Gives the manager the current playlist through its static setter, then sends SAVE; the
	 * PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dravabex.rayvannymusic.Audio548192.PlaylistManager.action.SAVE", null,
				this, Audio548192_PlaylistManager.class);
		
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548192_playlist.json");
		Audio548192_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The time view is forced visible because the blinker may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			
			if (currentPlaylist != null) {
				// Playlist.sync() runs before the comparisons below.
				Playlist.sync();
				
				// Callers pass the playlist field itself, so matches compares the service's
				// playlist with the one being installed. If neither matches nor isSamePlaylist
				// holds, the service keeps its own playlist and this method returns before
				// setPlaylist.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int position = currentPlaylist.getCurrentIndex();
					
					// The service's index is trusted only if its item equals the item the service
					// is playing; otherwise the playing track is looked up in the new list.
					if (position == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						
						if (currentTrack != null) {
							// Matched by item first, then by URL: a track moved from index 4 to
							// index 6 in the reloaded list is found at 6 and becomes the current
							// index there.
							position = newPlaylist.indexOf(currentTrack);
							
							if (position == -1) {
								position = newPlaylist.indexOfUrl(currentTrack.url);
							}
						} else {
							position = -1;
						}
					}
					
					// An index of -1 from a failed search is not applied, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new list takes over the service's playback state, so the rows show the same
				// state as before the reload.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index means no row, so no playback is started.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Group ids name the action and the item id carries the track index, which is how
		// onContextItemSelected decodes them; an invalid index gives an empty menu.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone is offered only with a voice radio, matching the check setRingtone makes.
			if (ringtoneEnabled && hasVoiceRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			
			// Download entries need a cacheable, non-live item and caching enabled.
			if (item != null && item.isCacheable() && !item.type.isLiveStream() && CacheSettings.isEnabled()) {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
			
			// Play, pause, stop and restart are always listed; pause, stop and restart act only
			// when the service is on this track.
			menu.add(14, index, 0, R.string.audio_context_menu_play);
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
			menu.add(18, index, 0, R.string.audio_context_menu_restart);
		}
	}

	/**
	 * Return the title to use for the activity in analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548192_activity_title);
	}
	
	/**
	 * Return the type of activity to use in analytics data.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Indicate whether this activity will handle custom window colors.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * The parent is reachable only when the theme checker matches "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.matches(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettingsPermission uses. If writing is now allowed and a
		// request is pending, the flow continues into the storage permission step with the same
		// code and index; otherwise the pending request is dropped. super always runs.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		Intent intent;
		
		// Pause and stop are forwarded to the service as intents. Play hands over the playlist and
		// starts at its current index, or 0 without a playlist. Previous and next go to the
		// service only when it holds this playlist, otherwise they just move the local selection.
		switch (view.getId()) {
		case R.id.pause:
			if (audioService != null) {
				startService(
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return;
		case R.id.play:
			if (audioService != null) {
				// The handoff happens before the play intent, so the service starts from this
				// activity's playlist.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(
						"com.dravabex.rayvannymusic.extra.TRACK_INDEX",
						playlist != null?playlist.getCurrentIndex():0);
				intent.putExtra(
						"com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return;
		case R.id.stop:
			if (audioService != null) {
				startService(
						new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return;
		case R.id.prev:
			if (isCurrentPlaylistPlaying()) {
				startService(
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Nothing plays here; only the highlighted row moves.
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		case R.id.next:
			if (isCurrentPlaylistPlaying()) {
				startService(
						new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.TrackAdvance.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		case R.id.indicator_shuffle:
			Playlist.PlaylistMode shuffleMode = getShuffleMode();
			
			// Shuffle is a two-state toggle based on the stored mode.
			if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
			// toast.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				return;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			default:
				break;
			}
			return;
		default:
			return;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index and the group id picks the action. Groups 1 to
		// 4 and 6 come from onCreateItemContextMenu; 11 to 19 act on cache and playback for that track.
		int index = item.getItemId();
		
		// -1 cannot be a track index, so such items belong to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		// Every group handled here ends with true, including cases that break out without acting.
		switch (item.getGroupId()) {
		// Ringtone, notification and alarm share one path: the write-settings grant comes first on
		// API 23 and up, then the storage permission, then setRingtone, and the code and index
		// ride along in the pending fields.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		// Shares buildListeningText's result for the chosen track; the accent color name fallback
		// applies only when that string is empty.
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(index);
					if (selectedTrack != null) {
						String shareText = buildListeningText(selectedTrack);
						
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Only marks the item and opens progress dialog 3; onPrepareDialog for id 3 starts the
		// fetch.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Download and play: a PLAY intent for AudioService carries the index, player type 0,
		// playlist id, manager action prefix, title and a PendingIntent that reloads the saved
		// playlist file. It is wrapped in a PendingIntent for the cache service to fire when the
		// download finishes.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						// PendingIntents with equal intents and the same request code are treated
						// as one, so fresh ids from IdGenerator keep separate downloads from
						// sharing a single play action.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						
						Intent intent = new Intent(
								"com.dravabex.rayvannymusic.audio.action.PLAY", null, this, AudioService.class);
						
						intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", index);
						intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
						
						if (currentPlaylist != null) {
							intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra(
								"com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX",
								Audio548192_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.dravabex.rayvannymusic.extra.TITLE", title);
						}
						
						Intent loadPlaylistIntent = Audio548192_PlaylistManager.createLoadIntent(
								this, "Audio548192_playlist.json");
						intent.putExtra(
								"com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						
						if (autoPlayIntent != null) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts the service with the same
							// PendingIntent.
							if (cacheService != null) {
								cacheService.enqueueDownload(
										audioItem.url,
										false,
										true,
										autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra(
										"com.dravabex.rayvannymusic.extra.FROM_URI",
										audioItem.url);
								downloadIntent.putExtra(
										"com.dravabex.rayvannymusic.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(
									this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				
				// The click counts as handled even when the item is missing, not cacheable or a
				// live stream.
				return true;
			}
			break;
		// Plain download with no auto play, sent directly or by intent as for group 11.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url);
						} else {
							Intent intent = new Intent(
									"com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra(
									"com.dravabex.rayvannymusic.extra.FROM_URI",
									audioItem.url);
							intent.putExtra(
									"com.dravabex.rayvannymusic.extra.AUTOPLAY",
									false);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;
		// Cancelling needs a connected cache service; without one the case breaks and still
		// returns true.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only on the track the service is using from this playlist; for any
		// other row nothing happens.
		case 16:
			if (audioService != null && playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				
				if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				
				if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
			}
			break;
		// Restart rewinds the service when this row is its current track; stored progress for the
		// track key is reset in the cache in both cases, and the rows are redrawn.
		case 18:
			boolean updateNeeded = false;
			
			if (audioService != null && playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(index);
				
				if (samePlaylist) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					
					if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackKey(index), 0);
					}
					updateNeeded = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getTrackKey(index), 0);
					updateNeeded = true;
				}
				
				if (updateNeeded) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Deletion goes straight to a bound cache service, or through a DELETE intent that starts
		// it.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.url);
						return true;
					}
					Intent intent = new Intent(
							"com.dravabex.rayvannymusic.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra(
							"com.dravabex.rayvannymusic.extra.FROM_URI",
							audioItem.url);
					startService(intent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Becomes true when a saved instance shows a metadata fetch was running, which makes the
		// playlist load below ignore file age.
		boolean fetchingTrackInfo = false;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio548192_activity_title);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id; a null inflate
			// result hides the stub.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1) {
			accentColor = AccentColors.getDefault(this);
		}
		
		boolean isShowingTrackInfo = false;
		
		// Restores the dialog text, scroll, title and refresh-action flags saved by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				fetchingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// Auto play is read only on a fresh start, so recreation after rotation does not start
			// the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file (age
		// limit 0 while track info is involved, else 24 hours), and a fixed one is built directly
		// from the four resource arrays and shown at once.
		if (!Audio548192_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio548192_track_types, R.array.Audio548192_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile(showingTrackInfo || fetchingTrackInfo?0L:86400000L);
			} else {
				Playlist.PlaylistExpander playlistExpander = 
						new Playlist.PlaylistExpander(this);
				
				playlistExpander.name = "Audio548192/playlist_990684_683406_548192";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
						this, R.array.Audio548192_track_files,
						R.array.Audio548192_track_titles, R.array.Audio548192_track_descriptions,
						R.array.Audio548192_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.playlistMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				
				refreshTrackList();
			}
		} else {
			// The manager is already busy, so this activity waits for its broadcast; expandability
			// is computed only on a fresh start because a restored instance already has it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio548192_track_types, R.array.Audio548192_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion in progress shows the spinner now; a running load does not.
			if (Audio548192_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors use theme-derived colors until onToolbarSwatchReady supplies
		// toolbar colors.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and then reused; onPrepareDialog runs before
		// each show. Id 2 keeps its inflated view in trackInfoView for onPrepareDialog and
		// onSaveInstanceState, and OK or cancel clears showingTrackInfo.
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
					.create();
		// Cancelling the progress dialog cancels the running fetch, clears the pending item and
		// removes the dialog so the next showDialog(3) builds it again.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is pinned to the action bar when sharing is on and removed when it is
		// off.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// The running fetch is cancelled and the service reference dropped here; unbinding already
		// happened in onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService =  null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		// Scrolls only when the service holds this playlist and its current index is valid;
		// otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (isCurrentPlaylistPlaying() && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.refresh:
			// The visible row is saved before expanding, so refreshTrackList can return to it once
			// PLAYLIST_EXPANDED arrives.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			// The repeat items need a playlist; without one they pass to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String shareText = "";
			
			// A prepared service gives the text: now playing "X" with a shareable URL "u" gives
			// listening_to("X"), a space, then "u". The no_track text is never shared.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a prepared service the playlist's current track is described instead.
				shareText = buildListeningText(playlist.getCurrentItem());
			}
			
			// When nothing else applied, the accent color's name fills listening_to.
			if (shareText.length() == 0) {
				shareText = getString(
						R.string.listening_to, AccentColors.getName(this, accentColor));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll position and current track each time the activity leaves the foreground.
		savePlaybackState();
		isRetaining = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		TextView textView;
		int visibility;
		
		// Each optional section (artist, album, year, stream status, description) shows its
		// heading, divider and text only when that text is non-empty, and hides all three
		// otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// An empty or null title falls back to the track_has_no_title string.
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					textView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0?trackInfoTitle:
							getString(R.string.track_has_no_title));
				}
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.GONE;
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (visibility == View.VISIBLE) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.GONE;
				}
				
				if (visibility == View.VISIBLE) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.GONE;
				}
				
				if (visibility == View.VISIBLE) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.GONE;
				}
				
				if (visibility == View.VISIBLE) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
						(TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.GONE;
				}
				
				if (visibility == View.VISIBLE) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Scrolling is posted because the description is not laid out yet;
						// trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
	        // Starting dialog 3 starts the fetch. Live streams get a status query, asset tracks an
	        // asset metadata read, and other tracks a remote metadata read; all finish through
	        // showTrackInfo.
	        final AudioItem item = pendingItem;
	        
	        if (item != null) {
		        // A stream URL that came back empty before is not queried again; the info dialog
		        // opens with an empty result at once.
		        if (item.type.isLiveStream()) {
					// Streams whose last fetch came back empty (lastFailedUrl) are not fetched
					// again; the info dialog opens with an empty result at once.
					if (isNewHtml(item.url)) {
						pendingItem = item;
						StreamStatusTask.Callback listener = new StreamStatusTask.Callback() {

							@Override
							public void onError(String url, int code) {
							}

							@Override
							public void onResult(TrackResult result) {
								// A null or empty result records the URL as failed, so the next
								// info request for it skips the query.
								if (result == null || result == TrackResult.empty()) {
									lastFailedUrl = item.url;
								}
								showTrackInfo(item, result);
							}							
						};
						StreamStatusTask task = new StreamStatusTask(listener);
						metadataTask = task;
						task.execute(new String[]{ item.url });
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
		        } else {
		        	pendingItem = item;
		        	InfoCallback listener = new Audio548192TrackInfoCallback(this, item);
		        	
					// Asset tracks are opened through the asset manager; a playlist folder
					// prefixes the path, so folder "music" and URL "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
		
						metadataTask = task;
						
						try {
							String trackUrl = item.url;
							String assetFile = playlist != null ? playlist.folder : null;
							
							if (assetFile != null && !"".equals(assetFile)) {
								trackUrl = assetFile + "/" + trackUrl;
							}
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(trackUrl) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
		
									@Override
									public void run() {
										showTrackInfo(item, TrackResult.empty());
									}
									
								});
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(listener);

						metadataTask = task;
						task.execute(new String[]{ item.url });
					}
		        }
			} else {
				// With no item there is nothing to fetch; removal is posted so it runs after the
				// current show completes.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
						
					});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens.
		MenuItem playlistAction = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		
		if (playlistAction != null) {
			subMenu = playlistAction.getSubMenu();
			
			if (subMenu != null) {
				int itemId;
				
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				playlistAction = subMenu.findItem(itemId);
				
				if (playlistAction != null) {
					playlistAction.setChecked(true);
				}
			}
		}
		playlistAction = menu.findItem(R.id.repeat_mode);
		
		if (playlistAction != null) {
			subMenu = playlistAction.getSubMenu();
			
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				playlistAction = subMenu.findItem(itemId);
				
				if (playlistAction != null) {
					playlistAction.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are those requestRingtonePermission used. Only the first result is read
		// because one permission is requested, and the track comes from pendingTrackIndex; the
		// pending fields are cleared for every code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable playlists, status EXPANDED means a fresh expansion on return and SAVED
		// means a reload from file with a 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio548192_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated with a retained instance; onPause resets
		// the flag.
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		
		// Saved only while a fetch is running, so onCreate can tell that one was interrupted.
		if (pendingItem != null) {
			outBundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outBundle.putString("LastBad7Html", lastFailedUrl);
		
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the info dialog is up; otherwise
		// the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);
		outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outBundle.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The player and cache services are bound once per start; serviceBinding keeps a second
		// onStart from binding again before the first connection arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and player type 0 ride along on the bind intent, and
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent intent = new Intent("com.dravabex.rayvannymusic.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered with the local broadcast manager only when its field is
		// null; onStop unregisters it and nulls the field, so a start/stop pair registers once.
		if (serviceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED");
			
			audioServiceFilter.addAction("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dravabex.rayvannymusic.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, audioServiceFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dravabex.rayvannymusic.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// The service is usually not connected yet, so this shows the reset state;
		// onServiceConnected refreshes again.
		refreshPlaybackControls();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio548192_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding also runs while binding is still in progress, because bindService was already
		// called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// cacheBound is set only on connection, so a cache bind that has not yet connected is not
		// unbound here.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next refresh looks them up again, and the refresh
		// spinner is taken down.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// -1 keeps the controls' existing background.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout title = (LinearLayout)findViewById(R.id.music_controls);

			if (title != null) {
				title.setBackgroundColor(this.toolbarColor);
			}
		}
		// toolbarTextColor is passed on, so -1 here falls back to the theme-derived
		// colour.
		applyThemeColors(toolbarTextColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
	 * changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			"com.dravabex.rayvannymusic.SetRingtoneService.ERROR".equals(action);
		}
		
	}
	
	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces the
	 * activity's, takes the stored modes, is synced with the service and shown; a file that could
	 * not be loaded triggers an expansion from resources; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needsInit = false;
				
				if (audioService != null) {
					Playlist activeList = audioService.getPlaylist();
					
					// needsInit is decided before the playlist field is replaced, so it compares
					// the service with the old playlist: no service playlist, or the same one,
					// means the service gets the new instance.
					if (activeList == null || activeList.isSamePlaylist(playlist)) {
						needsInit = true;
					}
				}
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist newPlaylist = Audio548192_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back at once, after the stored modes and sync are
					// applied.
					savePlaylist();
					
					if (needsInit) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackControls();
					
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							blinker.start();
						}
					}
				}
				return;
			} else if ("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or outdated file falls back to building the playlist from resources,
				// which also saves it.
				expandPlaylist();
				return;
			} else if ("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as the loaded case, but the playlist is not saved again here
				// (the EXPAND intent already asked for that) and the controls are not refreshed;
				// the spinner is hidden.
				boolean needsInit = false;
				
				if (audioService != null) {
					Playlist activeList = audioService.getPlaylist();
					
					if (activeList == null || activeList.isSamePlaylist(playlist)) {
						needsInit = true;
					}
				}
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist newPlaylist = Audio548192_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (needsInit) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				
				hideRefreshAction();
				return;
			} else if ("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.dravabex.rayvannymusic.Audio548192.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, so it must name a PlaylistStatus
				// constant; only ERROR_EXPANDING changes the screen.
				String status = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						return;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * A BroadcastReceiver that will receive notifications from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of another playlist does not move these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			if ("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dravabex.rayvannymusic.extra.STATE");
				int playerType = intent.getIntExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
				
				// The state extra is parsed with valueOf, so it must name a PlaybackState
				// constant. Preparing shows the new title with pause visible, Stopped resets to
				// zero, Playing refreshes everything (restarting the progress poll) and Paused
				// starts the blink.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopBlinking();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					stopBlinking();
					
					// A real title is blanked on stop, but the no_track text is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackControls();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					blinker.start();
					break;
				default:
					break;
				}
				
				// Rows are redrawn after each state change so they show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts apply only while a seek bar is cached.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.dravabex.rayvannymusic.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
			} else if ("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dravabex.rayvannymusic.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. While the service is stopped and a real title is on
				// screen, new text is replaced by "", which blanks the title as the Stopped case
				// does.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.dravabex.rayvannymusic.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a null message leaves it unchanged.
				String error = intent.getStringExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE");
				
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
		
	}
	
	/**
	 * Reconciles the cache service's records for each playlist track with the files on disk and
	 * with the service's playback, on a background thread through host's fields. doInBackground
	 * returns whether any record changed, and onPostExecute redraws the rows only then and only if
	 * not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio548192 host;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist hostPlaylist = host.playlist;
			boolean cacheDataChanged = false;
			
			if (hostPlaylist != null && host.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (host.audioService != null) {
					boolean isCurrentList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// The current track matters only when the service holds this playlist; the
					// status update at the end of the loop requires both flags.
					AudioItem currentTrack = isCurrentList ? host.audioService.getCurrentItem() : AudioItem.empty();
					int tracks = host.playlist.size();
					
					// isCancelled is tested on every pass, so onStop's cancel ends the loop early.
					for (int i = 0; i < tracks && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						
						if (item == null) {
							continue;
						}
						String fromUri = item.url;
						boolean isCurrentTrack = item.isSameTrack(currentTrack);
						
						if (host.cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = host.cacheService.getCacheItem(fromUri);
							
							if (cacheItem.downloaded) {
								// A record flagged downloaded loses the flag when caching is off
								// or its file is gone; with caching disabled that happens even if
								// the file still exists.
								if (!(cacheEnabled && host.cachedFileExists(cacheItem.path))) {
									host.cacheService.setCached(fromUri, false);
									cacheDataChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// State DOWNLOADED without the flag is repaired both ways: flagged
								// when the file exists and caching is on, otherwise reset to NONE.
								if (cacheEnabled && host.cachedFileExists(cacheItem.path)) {
									host.cacheService.setCached(fromUri, true);
								} else {
									host.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								cacheDataChanged = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							
							// With auto download on, queued cacheable non-live tracks start
							// downloading here.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									host.cacheService.startDownload(item.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentTrack)) {
								// A record still marked PLAYING or STREAMING on a track the
								// service is not playing from this playlist is set to STOPPED.
								host.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								cacheDataChanged = true;
							}
						}
						
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; in other states its record is left as it is.
						if (isCurrentList && isCurrentTrack) {
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming()) {
									host.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									host.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								cacheDataChanged = true;
							} else if (host.audioService.isPaused()) {
								host.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								cacheDataChanged = true;
							}
						}
					}
				} else {
					// Without a connected service only the downloaded-file checks run; the queue
					// and playback states are left alone.
					int tracks = host.playlist.size();
					
					for (int i = 0; i < tracks && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						
						if (item == null) {
							continue;
						}
						
						String fromUri = item.url;
						
						if (host.cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = host.cacheService.getCacheItem(fromUri);

							// Same file reconciliation as above, written with continue: a valid
							// cached file or a state other than DOWNLOADED leaves the record
							// unchanged.
							if (cacheItem.downloaded) {
								if (cacheEnabled && host.cachedFileExists(cacheItem.path)) {
									continue;
								}
								host.cacheService.setCached(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								
								if (cacheEnabled && host.cachedFileExists(cacheItem.path)) {
									host.cacheService.setCached(fromUri, true);
								} else {
									host.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							cacheDataChanged = true;
						}
					}
				}
			}
			// The boxed result is unboxed in onPostExecute.
			return new Boolean(cacheDataChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean cacheUpdated = ((Boolean)result).booleanValue();
			
			if (!isCancelled() && cacheUpdated && host.recyclerView != null) {
				RecyclerView.Adapter adapter =  host.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
