package com.dravabex.rayvannymusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.dravabex.rayvannymusic.PlaylistStatus.*;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Results go back as broadcasts, and each status change is persisted to shared preferences so
 * other components can query it through readStatus.
 */
public class Audio548199_PlaylistManager extends IntentService {

	/**
	 * Prefix to be used with actions and broadcast messages.
	 */
	private static final String ACTION_PREFIX =
			"com.dravabex.rayvannymusic.Audio548199.PlaylistManager.";

	/**
	 * Prefix to be used with intent extras.
	 */
	private static final String EXTRA_PREFIX =
			"com.dravabex.rayvannymusic.PlaylistManager.";

	/**
	 * Activity sends an <code>load</code> action to load
	 * a single playlist from a file. Results
	 * are broadcast as <code>loaded</code> action back to
	 * the activity.
	 */
	static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	/**
	 * Activity sends an <code>expand</code> action to create
	 * an expanded playlist that includes the tracks listed in
	 * string-array resources. Results are broadcast as <code>expanded</code>
	 * actions back to the activity.
	 */
	static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	/**
	 * Activity sends a <code>save</code> action to save
	 * a playlist to a specified file. Results are broadcast
	 * as <code>saved</code> actions back to the activity.
	 */
	static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	/**
	 * Activity sends a <code>cancel</code> action to cancel
	 * loading, expanding, or saving a playlist.
	 */
	static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action sent when a playlist is loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action sent when a playlist is not loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action sent when a playlist is expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action sent when a playlist is saved.
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action sent on error.
	 */
	static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Name of shared preferences used to store values
	 * between runs.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Name of value used to store playlist status.
	 */
	private static final String PREF_STATUS_NAME = "STATUS";

	/**
	 * Extra used to specify the name of the file from which a
	 * playlist should be loaded. Sent with {@link #ACTION_LOAD}
	 * and returned in {@link #BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED}, {@link #BROADCAST_ERROR}.
	 */
	static final String EXTRA_PLAYLIST_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Extra used to specify a maximum age in milliseconds for
	 * a playlist that is re-loaded. If this extra is not provided
	 * with an {@link #ACTION_LOAD} intent, the default is 24 hours.
	 *
	 * A playlist that is older than the specified length of time
	 * will not be re-loaded. A playlist less than this age is
	 * considered <i>fresh</i>, and should be re-loaded quickly.
	 * A playlist older than this age is considered <i>stale</i>.
	 *
	 * Notes:
	 * <ol>
	 *     <li>
	 *         Set this value to 0 to disable stale checking.
	 *     </li>
	 * </ol>
	 */
	static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Extra used to return the identifier of the playlist
	 * in {@link #BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_EXPANDED} and
	 * {@link #BROADCAST_ERROR}.
	 */
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Extra used to specify the resource ID for a <code><string-array></code>
	 * include the names of all audio files that might be in the expanded playlist.
	 * Sent with {@link #ACTION_EXPAND}.
	 */
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Extra used to specify the resource ID for a <code><string-array></code>
	 * containing the user-friendly title of every audio file that might
	 * be in the expanded playlist. Sent with {@link #ACTION_EXPAND}.
	 */
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Extra used to specify the resource ID for a <code><string-array></code>
	 * containing the user-friendly description of every audio file that might
	 * be in the expanded playlist. Sent with {@link #ACTION_EXPAND}.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra used to specify the resource ID for a <code><string-array></code>
	 * containing the type of every audio file that might be in the expanded
	 * playlist. Sent with {@link #ACTION_EXPAND}.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra used to specify whether a {@link #ACTION_EXPAND} action
	 * should be automatically saved if the user provides a file name.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra used to return the name of the playlist status.
	 */
	static final String EXTRA_PLAYLIST_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Broadcaster used to send playlist events
	 * to clients in other threads.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Status of the current playlist.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Used to load or save a playlist
	 */
	private volatile Playlist.PlaylistLoader storage;

	/**
	 * Used to expand a file-based loaded playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * True if saving, expanding, or loading was cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Return the prefix used to identify actions and broadcast messages.
	 *
	 * @return prefix used to identify actions and broadcast messages.
	 */
	public static String getActionPrefix() {return ACTION_PREFIX;}

	/**
	 * Most recently loaded playlist.
	 */
	private static Playlist loadedPlaylist;

	//***********************************************************
	// convenience methods to construct commands
	//***********************************************************

	/**
	 * Create and return an intent to cause the given-named
	 * playlist to be loaded.
	 * @param c Context to use for intent
	 * @param filename String containing name of file
	 * @return Intent to cause loading
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				c,
				Audio548199_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so intents built here accept a playlist of
		// any age. The 24-hour default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Create an instance using a default string name.
	 */
	public Audio548199_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio548199_PlaylistManager");
	}

	/**
	 * Create and return a new Playlist.
	 * @param filename String containing name of storage file
	 * @param maxAgeMillisecs Maximum allowable age for a <i>fresh</i> playlist.
	 *                        Set to 0 to accept any age.
	 * @return Playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned to the field rather than a local so onStartCommand and onDestroy can mark the
		// running loader cancelled.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Time is taken before loading, so the load duration does not add to the
				// playlist's age.
				long nowMillis = System.currentTimeMillis();
				storage.load(this, filename);
				// On failure the status is ERROR_LOADING; on cancel no status is set here, so it
				// stays as the caller left it (LOADING). Either way null is returned.
				if (storage.hasFailed()) setStatus(ERROR_LOADING);
				if (storage.isCancelled() || storage.hasFailed()) {

					// cancelled or failed to load
				}
				else {
					// Example: saved 3,600,000 ms ago with max age 86,400,000 gives fresh. A
					// timestamp in the future gives a negative age, which counts as stale unless
					// max age is 0 or less.
					long age = nowMillis - storage.timestamp;
					if (maxAgeMillisecs <= 0L ||
							(age >= 0L && age <= maxAgeMillisecs)) {

						// not too old
						playlist = storage.getPlaylist(this);
						setStatus(FRESH);
						// Only fresh playlists are handed to AudioService; stale ones are not
						// returned.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Read saved status
	 * @param c Context to use when retrieving status
	 * @return PlaylistStatus or UNKNOWN if no saved status
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs =
				c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREF_STATUS_NAME)) {
			// The stored string is always written by setStatus from name(). valueOf throws if it
			// no longer matches a constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_NAME, UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set playlist
	 * @param playlist Playlist to be used as Loaded Playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so the playlist outlives this service, which stops itself once its intent queue
		// is empty.
		loadedPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 *
	 * @param playlist Playlist to be saved
	 *
	 * @param filename Name of file in which to save
	 *                 playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to the ERROR_SAVING
		// broadcast at the end.
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while status is SAVING, so onDestroy leaves this loader running.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast playlist saved

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcaster.sendBroadcast(intent);

				// Returning skips the error broadcast below; an IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// broadcast error

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Record and save a new playlist status.
	 *
	 * @param newStatus PlaylistStatus to be saved.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes before returning, so readers of the preferences see this status even if
		// the process ends right after.
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_NAME, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the current error status.
	 *
	 * @param filename Optional name of file being saved,
	 *                 loaded, or expanded.
	 * @param playlistId playlist that was being expanded. If not null,
	 *                   then {@link #EXTRA_PLAYLIST_ID} extra is
	 *                   included in intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the error status before calling this.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns last loaded playlist.
	 * @return Loaded playlist, or null if unknown
	 */
	static Playlist getLoadedPlaylist() {return loadedPlaylist;}

	/**
	 * Returns true if the saved status shows that a playlist
	 * is expanding.
	 * @param c Context to use when retrieving status
	 * @return true if playlist is expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reads only the persisted value, so it works from any component without a running
		// service. A status left at EXPANDING stays so until the next setStatus.
		PlaylistStatus status = readStatus(c);
		return status == EXPANDING;
	}

	/**
	 * Returns true if the saved status shows that a playlist
	 * is loading or expanding.
	 * @param c Context to use when retrieving status
	 * @return true if playlist is loading or expanding, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == LOADING || status == EXPANDING;
	}

	/**
	 * Returns true if the saved status shows that a playlist
	 * is saving or expanding.
	 * @param c Context to use when retrieving status
	 * @return true if playlist is saving or expanding, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == SAVING || status == EXPANDING;
	}

	//***********************************************************
	// events
	//***********************************************************

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created here because the service Context is not available before
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel loader and expander
	 */
	@Override
	public void onDestroy() {

		// stop loading, unless the playlist is still saving,
		// and stop expanding

		if (status != SAVING &&
				storage != null &&
				(storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		// Called last so the cancel flags are set before the superclass shuts down the worker
		// thread.
		super.onDestroy();
	}

	/**
	 * Handle an intent sent by a client.
	 * @param intent Intent with action and parameters
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked; the empty-filename path below replaces it
				// with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// The default max age is 86,400,000 ms = 24 × 60 × 60 × 1000.
				String filename =
						intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// default maximum age is 24 hours
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
								86400000L);
				if (filename != null && !"".equals(filename)) {
					// Cancellation is checked only after loading returns. A cancel that arrives
					// during the load reports CANCELLED_LOADING even when a playlist was produced.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// don't broadcast if either loading or expanding has been cancelled

					if (cancelled || (storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {

						// broadcast loader cancelled

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

						return;
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// set playlist as loaded

								loadedPlaylist = playlist;

								// pass file name and ID of loaded playlist back to caller

								loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is NOT_FOUND, STALE or ERROR_LOADING. It is still
							// LOADING when the loader failed or was cancelled without throwing.
							notLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

							// pass status and file name of NOT loaded playlist back to caller

							notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

							broadcaster.sendBroadcast(notLoadedIntent);
						}

						return;
					}
				}
				else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// get loaded playlist
				// and its associated playlist ID

				Playlist loadedPlaylist = Audio548199_PlaylistManager.loadedPlaylist;
				Playlist expandedPlaylist = null;

				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;

					// get intent extras

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// A null filename passes the empty check below. If the save flag is set,
					// savePlaylist then reports ERROR_SAVING.
					String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

					// see if expanded playlist should also be saved

					boolean needToSave =
							(!"".equals(filename) &&
							 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// we either expand the playlist, or report an error.

					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id); // error
						return;
					} else if (loadedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander =
									new Playlist.PlaylistExpander(
											loadedPlaylist.id,
											loadedPlaylist.name);
							if (expander != null) {
								String files[] = r.getStringArray(filesResId);
								String titles[] = r.getStringArray(titlesResId);
								String descriptions[] = r.getStringArray(descriptionsResId);
								String trackTypes[] = r.getStringArray(trackTypesResId);
								// Metadata is copied from the loaded playlist so the expanded one
								// keeps it.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.imageUrl = loadedPlaylist.imageUrl;

								expandedPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand or build takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId); // error
						return;
					}

					// broadcast expanded or error playlist to
					// the activity or caller

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						// broadcast completion

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// set expanded playlist as the loaded one

							Audio548199_PlaylistManager.loadedPlaylist = expandedPlaylist;

							// pass ID of expanded playlist back to caller

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(expandedIntent);
						}

						// if the "save after expanding" flag is set,
						// pass the expanded playlist and the updated
						// playlist filename to the save handler

						if (needToSave) {
							// Runs after the EXPANDED broadcast. savePlaylist then moves the
							// status to SAVING and on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}

					} else {

						// broadcast error

						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId); // error
					}
				}
				else {

					// no loaded playlist to expand

					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. It saves the static loadedPlaylist, which after
				// an expand is the expanded playlist.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {

				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called when service is started with an incoming intent.
	 * The intent is passed to {@link #onHandleIntent}. If the
	 * intent is an {@link #ACTION_CANCEL} intent, loading and
	 * expanding are cancelled and the service is stopped.
	 *
	 * @param intent Intent to be processed
	 * @param flags information about this request
	 * @param startId a unique ID identifying this intent
	 * @return result of the superclass implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job already running in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				// stop things

				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for a loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
