/*
 * Runs playlist work on the IntentService worker thread and answers each request with a local
 * broadcast. onHandleIntent picks a branch by action: load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources seeded from the current playlist, and save writes the current playlist. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so other components can
 * poll it through the static helpers. The static currentPlaylist is replaced after a successful
 * load or expansion. Cancel requests arrive on the main thread in onStartCommand and flag the
 * loader and expander the worker is using.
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

public class Audio548192_PlaylistManager extends IntentService {

	// the playlist most recently loaded or expanded by this service
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the value last written to preferences by setStatus; volatile because onDestroy and
	 * onStartCommand read it on the main thread while the worker thread writes it.
	 */
	volatile private PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	volatile private boolean cancelled;
	
	/**
	 * Kept in fields so a cancel request or onDestroy on the main thread can reach the objects the
	 * worker thread is using.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate, which must run before any broadcast is sent.
	 */
	private LocalBroadcastManager broadcastManager;

	// creates an Intent that asks this service to load the given playlist file
	static Intent createLoadIntent( Context packageContext, String filename ) {
		// Max age 0 makes loadPlaylist accept a file of any age, unlike the 24-hour default used
		// when the extra is absent.
		Intent intent = new Intent( ACTION_LOAD, null, packageContext, Audio548192_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long) 0 );
		return( intent );
	}
	
	// IntentService needs a no-argument constructor; the name is used for the worker thread
	public Audio548192_PlaylistManager() {
		super("Audio548192_PlaylistManager");
	}
	
	
	/**
	 * Load the playlist from file. Returns null if it is missing, stale, cancelled or could not be read.
	 */

	private Playlist loadPlaylist( String filename, long maxAge_in_millis ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null ) {
			try {
				// Taken before loading, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				
				// Throws FileNotFoundException for NOT_FOUND and other IOExceptions for
				// ERROR_LOADING, handled below.
				loader.load( this, filename );
				// A cancelled load leaves the status as the caller set it (LOADING) and returns
				// null; a failed one sets ERROR_LOADING. onHandleIntent checks for cancellation
				// afterwards.
				if ( loader.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					// Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
					// ms before now gets age 90,000,000, fails the check, and returns null with
					// STALE.
					long age = now - loader.timestamp;
					// a negative age can't be trusted, so it is treated as stale
					if ( maxAge_in_millis <= 0 || (age >= 0 && age <= maxAge_in_millis) ) {
						playlist = loader.getPlaylist( this );
						setStatus(PlaylistStatus.FRESH );
						// AudioService hears of the new playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded( playlist );
						return( playlist );
					}
					setStatus(PlaylistStatus.STALE );
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND );
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return( null );
	}
	
	/**
	 * Read the status from the playlist manager preferences and convert to enum value.
	 */

	static PlaylistStatus getStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name must match the one setStatus writes to.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dravabex.rayvannymusic.Audio548192.PlaylistManager", MODE_PRIVATE);
		if ( preferences != null ) {
			if ( preferences.contains( "STATUS" ) ) {
				String status_as_string = preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf( status_as_string );
			}
		}
		return( status );
	}

	/**
	 * Broadcast actions are this prefix plus an EVENT_ constant; request actions use
	 * ACTION_PREFIX, which adds "action.".
	 */
	public static String getActionPrefix() {
		return( "com.dravabex.rayvannymusic.Audio548192.PlaylistManager." );
	}

	/**
	 * A later ACTION_SAVE writes whatever playlist was set here.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to the given file and broadcast the result.
	 * 
	 * @param playlist
	 * @param filename
	 */

	private void savePlaylist( Playlist playlist, String filename ) {

		// A null playlist or a null or empty filename skips to the ERROR_SAVING path at the end.
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			// While the status is SAVING, onDestroy leaves the loader alone, so the write can
			// finish.
			setStatus( PlaylistStatus.SAVING );
			
            // Replaces any loading loader with one wrapping the playlist to be written.
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader == null )
				return;

			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				Intent intent = new Intent();
				intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				intent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( intent );
				
				return;
			}
			catch (IOException ex) {
				// Falls through to the ERROR_SAVING status and error broadcast below.
				ex.printStackTrace();
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Set the status to the specified new_status, and write it to the preferences.
	 * 
	 * @param new_status
	 */

	private void setStatus( PlaylistStatus new_status ) {
		// The field is set first, then persisted with commit(), which writes synchronously, so a
		// later getStatus call sees the new value.
		status = new_status;
		SharedPreferences preferences = getSharedPreferences("com.dravabex.rayvannymusic.Audio548192.PlaylistManager", MODE_PRIVATE);
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
                editor.putString( "STATUS", new_status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an intent saying an error occurred. The Intent carries the current status, so call this
	 * after setStatus.

	 * @param filename
	 */
	
	private void broadcastError( String filename, String playlist_id ) {
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reports the status set just before, such as ERROR_SAVING or CANCELLED_LOADING.
		intent.putExtra( EXTRA_STATUS, status.name() );
		// Filename and playlist id are added only when known, so receivers must handle their
		// absence.
		if ( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		if ( playlist_id != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist_id );
		
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so callers need only a
	 * ContextWrapper, not the service instance.
	 */
	static boolean isExpanding( ContextWrapper packageContext ) {
		return( getStatus( packageContext ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper packageContext ) {
		PlaylistStatus status = getStatus( packageContext );
		return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Null until a load, expansion or setCurrentPlaylist supplies one.
	 */
	static Playlist getCurrentPlaylist() {
		return( currentPlaylist );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper packageContext ) {
		PlaylistStatus status = getStatus( packageContext );
		return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	// events to broadcast, originating from this class
	static final String EVENT_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String EVENT_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String EVENT_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	static final String EVENT_SAVED = "broadcast.PLAYLIST_SAVED";
	static final String EVENT_ERROR = "broadcast.ERROR";
	
	private static final String ACTION_PREFIX = "com.dravabex.rayvannymusic.Audio548192.PlaylistManager.action.";
	// requests coming in to this class
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	static final String EXTRA_PLAYLIST_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; a missing value means a 24-hour limit.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS";
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
		// An in-flight load is flagged cancelled by setting its state directly, but not while
		// saving.
		if ( status != PlaylistStatus.SAVING && loader != null ) {
			// only cancel an in-flight load
			if ( loader.isRunning() || loader.isPending() )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	
		if ( expander != null ) {
			// only cancel an in-flight expansion
			if ( expander.isRunning() || expander.isPending() )
				expander.cancel();
		}
		
		super.onDestroy();
    }
    
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			String action = intent.getAction();
			// Handled here because IntentService runs queued intents one at a time, so a cancel
			// reaching onHandleIntent would only run after the current job; the intent is still
			// passed to super, and onHandleIntent ignores it.
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				
				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if ( expander != null )
					expander.cancel();
				
			    // Stopping leads to onDestroy, which also checks the loader and expander.
			    stopSelf();
			}
		}
		
		return( super.onStartCommand( intent, flags, startId ) );
	}
	
	@Override
    protected void onHandleIntent( Intent intent ) {
    	Playlist playlist;
    	Resources resources;
    	
		int files_res_id;
		int titles_res_id;
		int descs_res_id;
		int types_res_id;
		String filename;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] types;
		
		if ( intent != null ) {
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action) ) {
				// Set first so isLoadingOrExpanding reports true for the whole request.
				setStatus( PlaylistStatus.LOADING );

				filename = intent.getStringExtra( EXTRA_FILENAME );
				// 24 hours in millisecs being the default, set if not specified
				long max_age_millisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000 );
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				playlist = loadPlaylist( filename, max_age_millisecs );
				// loadPlaylist returns null on cancellation as well, so this check tells a cancel
				// apart from a missing or stale file.
				if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
					
				if ( playlist != null ) {
	                if ( playlist != null ) {
	                	Intent broadcast = new Intent();
	                	broadcast.setAction( getActionPrefix() + EVENT_LOADED );
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	                	// Replaced before the broadcast, so receivers calling getCurrentPlaylist
	                	// see the new playlist.
	                	currentPlaylist = playlist;
	                	broadcast.putExtra( EXTRA_FILENAME, filename );
	                	broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
	                	broadcastManager.sendBroadcast( broadcast );
	                }
				}
				else {
	            	Intent broadcast = new Intent();
	            	broadcast.setAction( getActionPrefix() + EVENT_NOT_LOADED );
	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	            	// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
	            	broadcast.putExtra( EXTRA_STATUS, status.name() );
	            	broadcast.putExtra( EXTRA_FILENAME, filename );
	            	broadcastManager.sendBroadcast( broadcast );
				}
			}
			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus( PlaylistStatus.EXPANDING );
				
				// work on a snapshot, currentPlaylist is replaced once expanding succeeds
				Playlist source_playlist = currentPlaylist;
				if ( source_playlist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				// Kept for the error broadcasts, which name the playlist that failed to expand.
				String playlist_id = source_playlist.id;
				
				// Each id must name a string-array resource for getStringArray below.
				files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				descs_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				
				String save_after_expanding_filename = intent.getStringExtra( EXTRA_FILENAME );
				// An empty filename turns off saving whatever the flag says.
				boolean save_after_expanding = !"".equals(save_after_expanding_filename) ? intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) : false;
			
				playlist = null;
				// A cancel that arrived earlier stops the job before any resources are read.
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist_id );
					return;
				}
				else if ( (resources = getResources()) != null ) {

					// The expanded playlist takes its id and name from the snapshot.
					expander = new Playlist.PlaylistExpander( source_playlist.id, source_playlist.name );

					if ( expander != null ) {
						files = resources.getStringArray( files_res_id );
						titles = resources.getStringArray( titles_res_id );
						descriptions = resources.getStringArray( descs_res_id);
						types = resources.getStringArray( types_res_id );
						// Path, file suffix, title prefix and default track type are copied so the
						// new entries follow the source playlist's settings.
						expander.basePath = source_playlist.basePath;
						expander.fileSuffix = source_playlist.fileSuffix;
						expander.titlePrefix = source_playlist.titlePrefix;
						expander.defaultTrackType = source_playlist.defaultTrackType;
						// The arrays go in the order files, titles, descriptions, types.
						playlist = expander.expand( files, titles, descriptions, types ).build();
					}
				}
				
				// Checked first, so a cancel wins even if build returned a playlist.
				if ( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist_id );
				}
                else if ( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );

					// AudioService is told before the broadcast and before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded( playlist );
					
					if ( playlist != null ) {
	                	Intent broadcast = new Intent();
	                	broadcast.setAction( getActionPrefix() + EVENT_EXPANDED );
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	
	                	currentPlaylist = playlist;
	                	broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
	                	broadcastManager.sendBroadcast( broadcast );
	                }
					
					// save the expanded playlist right away if it was requested
					if ( save_after_expanding )
						savePlaylist( playlist, save_after_expanding_filename );
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlist_id );
				}
			}
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus( PlaylistStatus.SAVING );
				
				// Uses currentPlaylist as it stands when this intent runs, so a save queued after
				// an expand writes the expanded playlist.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals(action) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
