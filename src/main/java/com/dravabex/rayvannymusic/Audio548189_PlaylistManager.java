/*
 * Background service that owns one playlist for Audio548189: it loads it from a file, expands it
 * with tracks from resource arrays, saves it, and can be cancelled. Each intent runs in turn on
 * the worker thread. Every step writes a PlaylistStatus both to a volatile field and to shared
 * preferences. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status. The static currentPlaylist carries the playlist from a load to a later expand or save,
 * so a load must succeed before expand or save has anything to work on. A cancel is caught on the
 * main thread in onStartCommand and only flags the running work.
 */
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

/**
 * Handles load, expand, save and cancel intents one at a time on the IntentService worker thread.
 * Status is also persisted in shared preferences so the static queries below work without a live
 * service.
 */
public class Audio548189_PlaylistManager extends IntentService {

    // Playlist manager prefix.
    private static final String PLAYLIST_MANAGER_PREFIX = "com.dravabex.rayvannymusic.Audio548189.PlaylistManager.";

    // Shared preferences holding the playlist status.
    private static final String PREFS_NAME = "com.dravabex.rayvannymusic.Audio548189.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and readStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";

    // Prefix of the playlist manager extras.
    private static final String XTRA_PREFIX = "com.dravabex.rayvannymusic.PlaylistManager.";

    // Playlist manager actions.
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    // Broadcast actions specific to playlist manager.
    private static final String IA_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String IA_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String IA_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String IA_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts always carry the current status name, and the filename or playlist id when
	 * known.
	 */
	private static final String IA_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    // Extras specific to playlist manager.
	private static final String XTRA_STATUS = XTRA_PREFIX + "extra.STATUS";
    /**
     * Extra names use a prefix without the Audio548189 part, unlike the action and broadcast
     * names.
     */
    private static final String XTRA_FILENAME = XTRA_PREFIX + "extra.FILENAME";
    private static final String XTRA_FILES_RES_ID = XTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String XTRA_TITLES_RES_ID = XTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String XTRA_DESCRIPTIONS_RES_ID = XTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String XTRA_TRACK_TYPES_RES_ID = XTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String XTRA_SAVE_AFTER_EXPANDING = XTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String XTRA_MAX_AGE_MILLISECS = XTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Set on loaded and expanded broadcasts and on expand errors.
	 */
	private static final String XTRA_PLAYLIST_ID = XTRA_PREFIX + "extra.PLAYLIST_ID";
	
    // Default maximum age of a playlist is 24 hours.
    private static final int DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Instance fields.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Only ever set to
	 * true, so every later load or expand in this instance reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate, and every broadcast goes through it, so results stay inside the app's
	 * process.
	 */
	private LocalBroadcastManager localBroadcast;

	public Audio548189_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio548189_PlaylistManager");
	}

	/**
	 * Create intent to load a playlist from a file.
	 * @param context context, e.g., this.
	 * @param filename name of playlist file.
	 * @return new playlist manager intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent: the component targets this service, and the action selects the load
		// branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548189_PlaylistManager.class);
		// Read back in onHandleIntent; a missing or empty name ends the load as ERROR_LOADING.
		intent.putExtra(XTRA_FILENAME, filename);
		// Max age 0 loads the file whatever its timestamp; the 24 hour default applies only to
		// intents without this extra.
		intent.putExtra(XTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Load a playlist from a file.
	 * @param filename name of playlist file.
	 * @param maxAgeMillisecs load file only if not older than this. If <= 0, always load.
	 * @return playlist or null on error.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		// Stored in the field before loading, so a cancel from onStartCommand or onDestroy can
		// reach this loader mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return pl;
		try {
			// Taken before loading, so the time spent loading does not add to the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);   // Throws FileNotFoundException.
			
			// A cancel leaves the status unchanged (LOADING when called from onHandleIntent).
			// The caller decides what to broadcast.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return pl;    // Cancelled or failed.

			long ageMillisecs = now - loader.timestamp;
			// Example: with max age 86,400,000 ms and a file saved 25 h ago, age is 90,000,000 ms,
			// so the file is STALE. A timestamp in the future (negative age) is also STALE.
			if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
				// getPlaylist is never called for a stale file, so the caller gets null and
				// broadcasts NOT_LOADED with STALE.
				setStatus(PlaylistStatus.STALE);
				return pl;
			}
			// Only a load that is neither cancelled, failed nor stale gets here.
			pl = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// FRESH is persisted before AudioService is told, so a status read from that callback
			// already sees it.
			AudioService.onPlaylistLoaded(pl);
		} catch (FileNotFoundException notFe) {
	    	// FileNotFoundException must be caught before IOException, its superclass; in the
	    	// reverse order the code would not compile.
	    	setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Any other read error gives ERROR_LOADING and a printed stack trace; the exception
			// goes no further.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Non-null only after the FRESH branch; otherwise the status records why.
		return pl;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string must be a PlaylistStatus
	 * name, as written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The same private preferences file that setStatus writes, so activities see what the
		// service stored.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for any string that is not an enum constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the common prefix of this manager's action and broadcast names.
	 */
	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/*
	 * Set current playlist.
	 */
	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		// Successful loads and expands in onHandleIntent also overwrite this value.
		currentPlaylist = theCurrentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Success gives SAVED and a saved broadcast with the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl == null) || (filename == null) || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// While status is SAVING, onDestroy does not cancel this loader.
    	loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			// The saved broadcast carries only the filename, not the playlist id.
			intent.setAction(IA_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(XTRA_FILENAME, filename);
			localBroadcast.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}

	/**
	 * Set and save playlist status in its shared preferences. Status can be read even if playlist manager is not
	 * alive.
	 * @param playlistStatus new playlist status.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so readStatus sees the new value once this returns.
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, playlistStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(IA_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(XTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(XTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(XTRA_PLAYLIST_ID, playlistID);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Static, so it outlives each short-lived service instance and is shared with other classes.
	 */
	private static Playlist currentPlaylist = null;		// pl to be played or currently playing
	static Playlist getCurrentPlaylist() {	
		return currentPlaylist;
	}

	/**
	 * Each call reads preferences afresh, so two calls may disagree if the worker moves on in
	 * between.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// The status is read once and the same value is compared twice.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
    @Override
	public void onCreate() {
    	super.onCreate();
    	// Instance of local broadcast manager.
    	localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any in-progress loading or expanding, but not saving.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			// The loader is cancelled by setting its state directly; the worker sees this through
			// isCancelled once the load returns.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled even while a save is running.
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			////////////////////////////////////
			// Load playlist intent.
			////////////////////////////////////
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(XTRA_FILENAME);
				long playlistMaxAgeMillisecs = intent.getLongExtra(XTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				// Don't bother trying if no playlist file.
				if ((playlistFilename == null) || ("".equals(playlistFilename))) {
					// An empty name is still sent as the filename extra; a null one is left out.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Synchronous load.
				Playlist pl = loadFromFile(playlistFilename, playlistMaxAgeMillisecs);

				// Checked after the synchronous load returns. A cancel only marks the loader and
				// expander; it does not interrupt this thread.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Load or expand cancelled -- do not broadcast status of loaded playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Even a fully loaded playlist is dropped here, and currentPlaylist keeps its
					// old value.
					broadcastError(playlistFilename, null);
					return;
				}

				// A non-null result means loadFromFile set the status to FRESH.
				if (pl != null) {
				    if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(IA_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a load succeeds.
						currentPlaylist = pl;
						broadcast.putExtra(XTRA_FILENAME, playlistFilename);
						// Receivers get the id of the playlist now held in currentPlaylist.
						broadcast.putExtra(XTRA_PLAYLIST_ID, pl.id);
						localBroadcast.sendBroadcast(broadcast);
				    }
					return;
				}
				// pl is null...
				Intent broadcast = new Intent();
				// Reached when loadFromFile returned null without a cancel; receivers tell the
				// cases apart by the status extra.
				broadcast.setAction(IA_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Can be STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(XTRA_STATUS, status.name());		// status set by loadFromFile()
				broadcast.putExtra(XTRA_FILENAME, playlistFilename);
				localBroadcast.sendBroadcast(broadcast);
			
			} else if (ACTION_EXPAND.equals(action)) {

				// EXPANDING stays stored until the expand ends, so isExpanding and both combined
				// queries report it meanwhile.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = null;
				// Local copy, so a concurrent setCurrentPlaylist does not change the playlist
				// mid-expand.
				Playlist currentPl = currentPlaylist;
				// Expand needs an earlier successful load or setCurrentPlaylist; without one it
				// ends as ERROR_EXPANDING with no id.
				if (currentPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the broadcasts below, which name the playlist that was being expanded.
				String plID = currentPl.id;

				// Unpack XTRAs.
				int filesResID = intent.getIntExtra(XTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(XTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(XTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(XTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(XTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ((!"".equals(playlistFilename)) &&
						intent.getBooleanExtra(XTRA_SAVE_AFTER_EXPANDING, false));

				// Expand playlist only if not cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// The error names the playlist only by its id, with no filename.
					broadcastError(null, currentPl.id);
					return;
				} else if (currentPl != null) {
					// Expand.
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							// Carried over from the loaded playlist onto the expander before
							// building.
							expander.category = currentPl.category;
							expander.source = currentPl.source;
							expander.description = currentPl.description;
							expander.imageUrl = currentPl.imageUrl;
							// Runs synchronously on this worker thread; a cancel shows up only
							// through isCancelled afterwards.
							pl = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand throws away the result, even when a playlist was built.
				if (expander != null && expander.isCancelled()) {
					// Playlist expanding cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plID);
					return;
				}

				if (pl != null) {
					// EXPANDED is stored and AudioService is told before the broadcast goes out
					// and currentPlaylist is replaced.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(IA_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later save writes
						// the expanded tracks.
						currentPlaylist = pl;
						broadcast.putExtra(XTRA_PLAYLIST_ID, pl.id);
						localBroadcast.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Moves the status on to SAVING, then SAVED or ERROR_SAVING, after the
						// expanded broadcast has gone out.
						savePlaylist(pl, playlistFilename);
					}
				} else {
					// Reached when the resources were null or build() returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plID);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves whatever the static current playlist is
				// at this moment.
				setStatus(PlaylistStatus.SAVING);
		    	String playlistFilename = intent.getStringExtra(XTRA_FILENAME);
		    	// With no successful load or expand yet, currentPlaylist is null and the save ends
		    	// as ERROR_SAVING.
		    	savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would only see it after every
			// queued intent. super.onStartCommand still queues this intent, and onHandleIntent
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any loading or expanding in progress and stop the service.
				cancelled = true;
		    	// Only the current loader and expander are touched here; work queued behind them
		    	// still reports cancelled through the flag.
		    	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if (expander != null) expander.cancel();
				// onDestroy also cancels loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
