/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome with local broadcasts. Cancel requests skip the queue:
 * onStartCommand handles them on the main thread by flagging the shared loader and expander while
 * another intent may still be running. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so the static query methods can read progress from any
 * context. A successful load or expansion replaces the static current playlist, which later EXPAND
 * and SAVE requests work on, and notifies AudioService.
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

public class Audio548195_PlaylistManager extends IntentService  {

	
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by onStartCommand; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the job in progress so onStartCommand and onDestroy can reach it from the main thread;
	 * savePlaylist also reuses this field for its own loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio548195_PlaylistManager() {
		super("Audio548195_PlaylistManager");
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		 
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day when the extra is missing; createLoadIntent passes 0, which
	        	// turns off the staleness check in loadPlaylist.
	        	long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLI_SECONDS_IN_ONE_DAY);
	    
	        	// A missing or empty name skips loading and goes straight to ERROR_LOADING.
	        	if ( fileName != null && ! "".equals(fileName)) {
	        		Playlist playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
		        	// Checked after loadPlaylist returns, so a cancel that arrives mid-load
		        	// discards even a playlist that was built.
		        	if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(fileName, null);
		        		return;
		        	}
		        	
		        	if (playlist != null) {
			        	if (playlist != null) {
				        	Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Stored before the broadcast is sent, so a receiver calling
				    		// getCurrentPlaylist sees the new playlist.
				    		currentPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcaster.sendBroadcast(broadcastIntent);
				    	}
		        	} else {
		        		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			    		broadcaster.sendBroadcast(broadcastIntent);
		        	}
	        	} else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(fileName, null);
	        	}
	        	
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
	        	// expanded partway through.
	        	Playlist current = currentPlaylist;
	        	if (current == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	
				Playlist playlist = null;
	        	String playlistIdForError = current.id;
	        	
	        	// Each ID must name a string-array resource; getStringArray throws
	        	// Resources.NotFoundException otherwise, including for the default 0.
	        	int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	
	        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null name passes this test, so with the flag set savePlaylist still runs and
	        	// then reports ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistIdForError);
	        		playlist = null;
	        		return;
	        	} else if (current != null) {
		        	Resources resources = this.getResources();
		
			        if (resources != null) {
			        	// Published to the field before expand runs so a cancel from the main
			        	// thread can stop it mid-run.
			        	expander = new Playlist.PlaylistExpander(current.id, current.name);
			        	
			        	if (expander != null) {
			        		
					        String[] files = resources.getStringArray(filesResourceID);
					    	String[] titles = resources.getStringArray(titlesResourceID);
					    	String[] descriptions = resources.getStringArray(descriptionsResourceID);
					        String[] trackTypes = resources.getStringArray(trackTypesResourceID);

					        
						        // Metadata comes from the current playlist because expand receives
						        // only the track arrays.
						        expander.title = current.title;
						        expander.source = current.source;
					        	expander.description = current.description;
				        		expander.category = current.category;
				        		expander.imageUrl = current.imageUrl;
				        		
				        	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			        	}
			        }
	        	}
	        	
	        	// A cancel during expand discards its result instead of publishing it.
	        	if (this.expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistIdForError);
	        		return;
	        	}
	        	
	        	if (playlist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	
					// AudioService is told before the broadcast goes out and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		currentPlaylist = playlist;
			    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcaster.sendBroadcast(broadcastIntent);
			    	}
					
		        	// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
		        	// ERROR_SAVING.
		        	if (saveAfterExpanding) {
		        		savePlaylist(playlist, fileName);
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistIdForError);
	        	}
	        	
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever playlist is current; if there is none, savePlaylist reports
	        	// ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	        	
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Handled at the beginning in the method onStartCommand.
	        }
	        
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job that is
	 * running now. The cancel intent is still handed to super and queued, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startID);
	}
	
	/**
	 * Leaves the loader alone while SAVING, so destroying the service cancels a load but not a
	 * save in progress; a running or pending expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
		super.onDestroy();
	}
	
	/**
	 * Shared by actions and broadcasts; extras use the separate EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		return "com.dravabex.rayvannymusic.Audio548195.PlaylistManager.";
	}

	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * 60 × 60 × 24 × 1000 = 86,400,000 ms, which fits in an int.
	 */
	private static final int MILLI_SECONDS_IN_ONE_DAY = 60 * 60 * 24 * 1000;
	
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.dravabex.rayvannymusic.PlaylistManager.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Reads the persisted status, so it works from any component without a bound service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548195_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means any file age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		
		// A new loader for each load, kept in the field so a cancel can reach it.
		loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
			try {
				
				// Captured before loading, so age is measured from when the request started.
				long startLoadTime = System.currentTimeMillis();
				
					loader.load(this, fileName);
					
				// Failure sets ERROR_LOADING here; cancellation returns null without a status, and
				// the caller then sets CANCELLED_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				// Example: start 10,000 and timestamp 4,000 give an age of 6,000 ms. A negative
				// age means the timestamp lies after the start and also counts as stale.
				long fileAge = startLoadTime - loader.timestamp;
				// A max age of 0 or less disables the check. With the one-day default, an age of
				// 6,000 ms is fresh and an age of 90,000,000 ms is stale.
				if ( maxAgeMilliSeconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliSeconds) ) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only a fresh file is turned into a playlist; a stale one returns null, and
					// the caller broadcasts NOT_LOADED with STALE.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		
		return playlist;
	}
	
	/**
	 * Replaces the loader field with one that wraps the playlist, and onDestroy leaves it running
	 * because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist,String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
	    	
	    	if (loader == null) {
				return;
			}
	    	
	    	try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
	    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra(EXTRA_FILENAME, fileName);
	    		
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status matches before any broadcast that follows
	 * is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.dravabex.rayvannymusic.Audio548195.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell a cancellation from an error; the file
	 * name and ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if ( playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dravabex.rayvannymusic.Audio548195.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code replace the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Every broadcast uses broadcaster, and the framework calls onCreate before any
	 * onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

}
