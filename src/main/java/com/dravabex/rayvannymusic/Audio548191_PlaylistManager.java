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
 * Runs every queued intent on one worker thread, one at a time, while onStartCommand runs on the
 * main thread. The status is also kept in shared preferences, so the static queries below can read
 * it without a service instance.
 */
public class Audio548191_PlaylistManager extends IntentService {

	// Playlist currently in use.
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcast;
	
	// Reusable file loader and playlist-expander tasks.
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask; 
	
	// Current playlist status.
	// Volatile since it can be accessed by multiple threads (the main UI and
	// the service thread)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Volatile since it can be set by the main UI and read by the service thread
	private volatile boolean cancelled;

	public Audio548191_PlaylistManager() {
		super("Audio548191_PlaylistManager");
	}
	
	// Returns an intent to load a new playlist.
	static Intent createLoadIntent(final Context context, final String filename) {
		// Create the intent.
		Intent intent = new Intent("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.LOAD", null,
				context, Audio548191_PlaylistManager.class);
		// Set the filename, and a maximum age of zero (no age limit).
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
		// A zero age turns the age check off, because loadPlaylist tests only ages above zero.
		// Without this extra, onHandleIntent uses a default of 86400000 ms, which is 24 hours.
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	// Returns the playlist loaded from the specified file.
	// If a maximum age was specified and the file was older than that,
	// returns null and sets the status to STALE.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long currTime, age;
		// Attempt to load the playlist.
		// We store a reference to the loader object since we may need to cancel it.
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null)
			return playlist;
		try {
			// The time is taken before the load, so a slow load does not add to the measured age.
			currTime = System.currentTimeMillis();
			fileTask.load(this, filename);
			// A cancelled load returns null and leaves the status as the caller set it (LOADING);
			// a failed one returns null with ERROR_LOADING.
			if (fileTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
				// The length of time since the file was last modified...
				age = currTime - fileTask.timestamp;
				// If the file is too old and a maximum age was specified, return null
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// The audio service is told only after the status is FRESH.
				playlist = fileTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Let the audio service know about the loaded playlist.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// The file was expected to contain a saved playlist but was not found.
			playlist = null;
			// This catch must stay before the IOException catch, since FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Unable to load the file.
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component. The result is UNKNOWN if no
	 * status was ever written. valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.dravabex.rayvannymusic.Audio548191.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null) {
	    	if (prefs.contains("STATUS"))
	    		status = PlaylistStatus.valueOf(prefs.getString(
	    				"STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
		return status;
	}
	
	// Returns the action prefix for actions started by this service.
	public static String getActionPrefix() {
		// The LOAD, EXPAND, SAVE and CANCEL actions, and the broadcast actions, all start with
		// this prefix.
		return "com.dravabex.rayvannymusic.Audio548191.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name or playlist sends an error broadcast. The filename extra is left
		// out when the name is null.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader task, so onDestroy sees this save, which it skips while the
		// status is SAVING.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null)
			return;
		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast a local intent to notify any client that the
			// playlist has been saved.
			final Intent intent = new Intent();
			intent.setAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
			localBroadcast.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Sets the current playlist status.
	private void setStatus(final PlaylistStatus status) {
		// We set the memory field first and the preference field after that
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dravabex.rayvannymusic.Audio548191.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in other components sees the new value
                // once this returns.
                editor.commit();
            }
        }
	}

	// Broadcasts a local intent for the error we just experienced.
	private void broadcastError(final String filename, final String playlistId) {
		// The STATUS extra comes from the status field, so callers must call setStatus before
		// this.
		final Intent intent = new Intent();
		intent.setAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set the status extra
		intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS", status.name());
		// Add the filename and playlist id if we have any
		if (null != filename) {
			intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	// If the service is destroyed, cancel any asynchronous processing.
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so the file write can finish. Loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isRunning() || fileTask.isPending()) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	// Handle things to do in response to a received intent.
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		Resources res;
		// For a load request, the intent should also contain the filename
		// of the saved playlist and a maximum age
		// (if older than a certain age, don't load the playlist)
		if (intent != null) {
			action = intent.getAction();
			if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				// The status becomes LOADING before the filename is checked, so an invalid request
				// briefly reports LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel takes priority over a result. A playlist that loaded in full is
					// still dropped if a cancel arrived meanwhile.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) 
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast a Local Broadcast intent to notify any client
							// that the playlist has been loaded.
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							Audio548191_PlaylistManager.currentPlaylist = playlist;
							playlistIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
							playlistIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcast.sendBroadcast(playlistIntent);
						}
					} else {
						// Broadcast the fact that we were unable to load the playlist.
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS", status.name());
						playlistIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
						localBroadcast.sendBroadcast(playlistIntent);
					}
				}
			} else if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand and optionally also save the playlist
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist, newExpPlaylist = null;
				playlist = Audio548191_PlaylistManager.currentPlaylist;
				if (playlist != null)
					playlistId = playlist.id;
				else {
					// No current playlist: set the status to ERROR and broadcast an intent
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
		    	// The following extras indicate the resource IDs of the string arrays
		    	// containing the track files, titles, etc.
		    	// Get all the string array IDs we need for the new tracks.
		    	int filesResId = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", 0);
		    	int titlesResId = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", 0);
		    	int descResId = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    	int trackTypesResId = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
				// Only an empty name turns saving off. A null name passes this check, and
				// savePlaylist then sets ERROR_SAVING.
				boolean saveExpPlaylist = !"".equals(filename)
						&& intent.getBooleanExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
		    	} else {
		    		if (playlist != null) {
		    			res = getResources();
		    			if (res != null) {
		    				expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    				if (expandTask != null) {
		    					String [] files = res.getStringArray(filesResId);
		    	    			String [] titles = res.getStringArray(titlesResId);
		    	    			String [] descs = res.getStringArray(descResId);
		    	    			String [] trackTypes = res.getStringArray(trackTypesResId);
		    	    			// The expander starts from the current playlist's track arrays,
		    	    			// and the new tracks are added to them.
		    	    			expandTask.files = playlist.files;
		    	    			expandTask.descriptions = playlist.descriptions;
		    	    			expandTask.titles = playlist.titles;
		    	    			expandTask.trackTypes = playlist.trackTypes;
		    	    	    	newExpPlaylist = expandTask.expand(files, titles, descs, trackTypes).build();
		    				}
		    			}
		    		}
		    	}
		    	if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
		    	} else if (null != newExpPlaylist) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		// Signal to the service class that the playlist has been expanded.
		        	AudioService.onPlaylistExpanded(newExpPlaylist);
					if (newExpPlaylist != null) {
						// Broadcast a Local Broadcast intent to notify any client
						// that the playlist has been expanded.
						final Intent newPlaylistIntent = new Intent();
						newPlaylistIntent.setAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers see
						// the expanded one.
						Audio548191_PlaylistManager.currentPlaylist = newExpPlaylist;
						newPlaylistIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", newExpPlaylist.id);
						localBroadcast.sendBroadcast(newPlaylistIntent);
					}
		        	// Save the playlist if requested to do so
		    		if (saveExpPlaylist) {
		    			savePlaylist(newExpPlaylist, filename);
		    		}
		    	} else {
		    		// Broadcast an intent to inform the caller that an error occurred
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
		    	}
			} else if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio548191_PlaylistManager.currentPlaylist, 
						intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME"));
			} else if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * CANCEL is handled here on the main thread so it takes effect at once rather than waiting
	 * behind queued work. The intent is still passed to super and reaches onHandleIntent, which
	 * ignores it. stopSelf then triggers onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (null != intent &&
				"com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (fileTask != null) {
				// Mark the file task as cancelled.
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				// Ask the expander task to cancel.
				expandTask.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
