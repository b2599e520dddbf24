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
 * This is an IntentService that does the background work of loading, expanding and saving playlists.
 * Results are reported through local broadcasts.
 */
public class Audio548190_PlaylistManager extends IntentService
{
	/**
	 * Action to start the IntentService and load a playlist.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Action to start the IntentService and expand the current playlist.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action to start the IntentService and save the current playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Action to cancel any in-progress loading or expanding.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Name of the SharedPreferences under which the manager's status is maintained.
	 * Having the status recorded here allows other components to query the status
	 * without having to start the service.
	 */
	private static final String PREFERENCES_NAME = "com.dravabex.rayvannymusic.Audio548190.PlaylistManager";

	/**
	 * Key for persisting the playlist manager state in shared preferences.
	 */
	private static final String PREF_STATUS = "STATUS";
	
    //
    // BroadcastReceiver actions
    //
	
	/**
	 * Action for broadcast that indicates a playlist was successfully loaded.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Action for broadcast that indicates a playlist was successfully saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Action for broadcast that indicates a playlist was successfully expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Action for broadcast that indicates a playlist was not loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Action for a broadcast that indicates an error occurred while loading, expanding or saving a playlist.
	 * The intent will always have an extra {@link #EXTRA_STATUS}.
	 * The intent will have an extra {@link #EXTRA_FILENAME} provided the file name is known.
	 */
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra that carries the name of the manager's status.
	 */
	private static final String EXTRA_STATUS = "com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS";

	/**
	 * Extra that carries the playlist file name.
	 */
	private static final String EXTRA_FILENAME = "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME";

	/**
	 * Extra that identifies a playlist that failed or that has just been loaded or expanded.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra passed with the {@link #ACTION_LOAD} intent that gives the maximum age of the playlist file.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra passed with the {@link #ACTION_EXPAND} intent that identifies
	 * the set of files used for expanding a playlist.
	 * This argument is expected to be an R.array.<...> resource ID.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra passed with the {@link #ACTION_EXPAND} intent that identifies
	 * the set of titles used for expanding a playlist.
	 * This argument is expected to be an R.array.<...> resource ID.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra passed with the {@link #ACTION_EXPAND} intent that identifies
	 * the set of descriptions used for expanding a playlist.
	 * This argument is expected to be an R.array.<...> resource ID.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra passed with the {@link #ACTION_EXPAND} intent that identifies
	 * the set of track types used for expanding a playlist.
	 * This argument is expected to be an R.array.<...> resource ID.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra passed with the {@link #ACTION_EXPAND} intent when
	 * the playlist should be saved after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    //
    // global data and private methods
    //
    
	/** 
	 * Current state of the playlist manager, for querying and persistent record.
	 * It tells other components about the last operation and whether
	 * we are saving, loading or expanding.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The latest, single playlist known to the service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The playlist loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set when a CANCEL intent has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Supports broadcasting to the activities and other components.
	 */
	private LocalBroadcastManager broadcaster;
	
    /**
     * Static factory method to return a playlist load intent.
     * 
     * @param context a Context that we can use to create an intent.
     * @param filename the file to load as a playlist.
     * @return the load intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio548190_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns the age check off, so a playlist loaded through this intent is
    	// never reported as STALE.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * Load a playlist into memory.
	 * <p>
	 * A playlist is not old if:
	 * 		max age <= 0
	 * 		O/R
	 * 		max age > 0 AND age of file in millisecs <= max age
	 * 
	 * @param filename the name of the playlist file.
	 * @param maxAgeMillisecs the maximum age of the playlist file,
	 * 		in milliseconds, that is considered "not old".
	 * 		If this value is <= 0, age will not be evaluated.
	 * @return the loaded playlist or null.
	 * 		The method returns null if the loader is cancelled or fails, if it
	 * 		determines the playlist is too old, or if the file could not be read.
	 * 		In the last case the manager status is set to NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not add to its age.
				long now = System.currentTimeMillis();

				// this can throw FileNotFoundException
				loader.load(this, filename);
				// A cancel returns without changing the status; onHandleIntent() decides how to
				// report the result.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}
				
				// get age on recently loaded file
				long fileAgeMillisecs = now - loader.timestamp;

				// When max age > 0, a negative age (timestamp later than now) also counts as old.
				// Example: max age 86,400,000 and age 90,000,000 gives STALE.
				boolean fresh = (maxAgeMillisecs <= 0) ?
						true : (0 <= fileAgeMillisecs && fileAgeMillisecs <= maxAgeMillisecs);
				if (!fresh)
				{
					// the file is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is read only after the age check passes, so a stale file is never
				// parsed.
				playlist = loader.getPlaylist(this);

				// playlist is fresh
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				playlist = null;
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
     * Get the current status of the playlist manager, as persisted into a preference.
     *  
     * @param context a Context for working with shared preferences.
     * @return the current status of the playlist manager.
     */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			String name =
				preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name matches no constant,
			// for example after a constant is renamed.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Get the prefix for actions and broadcasts.
	 * Has a trailing '.'.
	 * 
	 * @return the action prefix.
	 */
	public static String getActionPrefix()
	{
		// Called by the static initialisers above, so it must depend on no instance state.
		return "com.dravabex.rayvannymusic.Audio548190.PlaylistManager.";
	}

	/**
	 * Set the playlist held by the manager.
	 * 
	 * @param playlist the playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives a single service instance and is shared with any code
		// that reads it.
		currentPlaylist = playlist;
	}
	
	/**
     * Static method that provides access to the currentPlaylist variable.
     * 
     * @return currentPlaylist
     */
	static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

	/**
	 * Check whether any playlist is currently being expanded.
	 * 
	 * @param context the context to inspect the status.
	 * @return true if a playlist is expanding,
	 *		false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether any playlist is currently being expanded or loaded.
	 * 
	 * @param context the context to inspect the status.
	 * @return true if any playlist is expanding or loading,
	 *		false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether any playlist is currently being expanded or saved.
	 * 
	 * @param context the context to inspect the status.
	 * @return true if any playlist is expanding or saving,
	 *		false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Default constructor.
	 */
	public Audio548190_PlaylistManager()
	{
		super("Audio548190_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader field also holds the saver created in savePlaylist(), so a save in progress is
	 * left to finish.
	 */
	@Override
	public void onDestroy()
	{
		// stop a loader that is still working, unless it is saving
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			final String filename;
			
			if (ACTION_LOAD.equals(action))
			{
				// update service status and persist it between activities
				setStatus(PlaylistStatus.LOADING);

				// get filename and maximum age of the file
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms (24 h) default applies only when the extra is absent;
				// createLoadIntent() always sends 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// A null or empty name is reported as ERROR_LOADING; a null name is left out of
				// the error broadcast.
				if (filename != null && !"".equals(filename))
				{
					// load the playlist from the passed filename
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancelled load is reported
					// as an error even if a playlist was read. The expander field lives as long as
					// the service instance, so a cancelled expander from an earlier EXPAND also
					// counts.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// let everyone know about the loaded playlist
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// receivers get the playlist from the manager
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING if the loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// remember if the user wants to save after expanding
				boolean saveAfterExpanding = false;

				setStatus(PlaylistStatus.EXPANDING);

				Playlist pendingPlaylist = getCurrentPlaylist();

				if (pendingPlaylist != null)
				{
					Playlist newPlaylist = null;

					// Kept so errors after expansion still name the source playlist.
					final String playlistId = pendingPlaylist.id;
					
					// A missing ID defaults to 0, and getStringArray() throws
					// Resources.NotFoundException for an ID that does not exist, so all four must
					// be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test, so the later save fails with ERROR_SAVING.
					if ((!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pendingPlaylist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(pendingPlaylist.id, pendingPlaylist.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Header fields are copied from the source playlist so the
								// expanded playlist keeps them.
								expander.title = pendingPlaylist.title;
								expander.description = pendingPlaylist.description;
								expander.author = pendingPlaylist.author;
								expander.link = pendingPlaylist.link;
								
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// receivers get the playlist from the manager
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends in ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// the cancelled flag is set in onStartCommand()
			}
		}
	}
	
	/**
	 * This runs on the main thread as soon as the intent is delivered, while onHandleIntent() runs
	 * queued intents one at a time. CANCEL is handled here so it can stop a load or expand already
	 * running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Ends the service; onDestroy() then cancels any loader or expander still running.
				stopSelf();
			}
		}

		// The superclass still queues the CANCEL intent, which onHandleIntent() then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save a playlist to the passed filesystem path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy() leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// this can throw an IOException
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);

					// Skips the error reporting below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// if we failed to save the file, indicate as much to the user
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Private method to set the private status variable and persist
     * the variable to shared preferences.
     * 
     * @param status a status value to set the internal variable to.
     */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// put the status to persistence
		SharedPreferences preferences = 
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously; setStatus() is only called from the worker
				// thread, so the UI thread does not wait.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error involving a file or a playlist.
	 * 
	 * @param filename the filename known to cause the error, if known.
	 * @param playlistId the playlist ID known to cause the error, if known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Always present, so setStatus() must run before this to report the right failure.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
}
