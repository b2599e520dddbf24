/*
 * Runs playlist work on a background queue: loading a playlist from a named file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Each
 * step writes a status to shared preferences and to a field before it sends a local broadcast, so
 * receivers get the status in the broadcast and other components can poll it through the static
 * query helpers. The static current playlist links the steps: a successful load or expand replaces
 * it, expand builds on it, and save writes it out. A cancel request is acted on as it arrives,
 * before its turn in the queue, through volatile flags that the worker thread checks after each
 * long step.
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

public class Audio548201_PlaylistManager extends IntentService
{
  /**
   * Base for the action and broadcast names; the extra keys below use their own fixed strings
   * instead.
   */
  private static String PREFIX = "com.dravabex.rayvannymusic.Audio548201.PlaylistManager.";
  private static final String PREFS_NAME = "com.dravabex.rayvannymusic.Audio548201.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE = "com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static String getPrefix() { return PREFIX; }

  /**
   * Static, so it outlives a single service instance and is shared with callers through the
   * accessors below.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Builds an explicit intent for startService; the max age it sets makes loadPlaylist skip its
   * staleness test.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio548201_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    long maxAgeMillisecs = 0 * (long)86400000; //24 hours = 1 day; 0 = no limit, always use current version if valid
    intent.putExtra(EXTRA_MAX_AGE, maxAgeMillisecs);
    return intent;
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * Mirrors the last status persisted by setStatus; error and not-loaded broadcasts copy its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Returns UNKNOWN when no status has been stored yet; a stored string that names no
   * PlaylistStatus constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Uses commit rather than apply so the status is on disk before the broadcast that follows, and
   * a status query made then sees it.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * IntentService handles intents one at a time in arrival order, so a SAVE queued after a LOAD
   * sees the playlist that load stored.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent; intents from createLoadIntent always
        // carry it.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);

        Playlist playlist = null;
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        else
          playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Checked after the load returns, since a cancel from onStartCommand can arrive while
        // loading; an expander left from an earlier cancelled expand in this instance also counts.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Status here was already set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so the
        // broadcast reports why.
        if (playlist == null)
        {
          Intent replyIntent = new Intent();
          replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
          replyIntent.putExtra(EXTRA_STATUS, this.status.name());
          replyIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(replyIntent);
          return;
        }

        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent replyIntent = new Intent();
            replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver that calls getCurrentPlaylist sees the new
            // playlist; status stays FRESH from loadPlaylist.
            currentPlaylist = playlist;
            replyIntent.putExtra(EXTRA_FILENAME, filename);
            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(replyIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = basePlaylist.id;
        // Missing extras give 0, which is not a valid resource id, so all four arrays must be
        // named.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A null filename with the flag set still reaches
        // savePlaylist, which ends in ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist playlist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        }
        else
        {
          Resources res = getResources();
          if (res != null)
          {
            // Kept in the field so a cancel or onDestroy on the main thread can stop it
            // mid-expand.
            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
            if (expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypeTexts = res.getStringArray(trackTypesResId);
              expander.author = basePlaylist.author;
              expander.imageUrl = basePlaylist.imageUrl;
              expander.description = basePlaylist.description;
              expander.version = basePlaylist.version;
              playlist = expander.expand(files, titles, descriptions, trackTypeTexts).build();
            }
            else
              playlist = null;
          }
        }

        // A cancel during expand shows only here, after expand returns.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService hears of the expanded playlist before the broadcast goes out and before
          // any save.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null)
          {
            Intent replyIntent = new Intent();
            replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(replyIntent);
          }

          if (saveAfterExpanding)
          {
            // Runs on the same thread after the expanded broadcast and sends its own saved or
            // error broadcast.
            this.savePlaylist(playlist, filename);
          }
        }
        else
        {
          // Reached when getResources returned null or the build gave no playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Invalid input and IOException both fall through to ERROR_SAVING and an error broadcast with
   * the filename; only success returns early. The loader goes in the field while status is SAVING,
   * which keeps onDestroy from cancelling it.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && (filename != null && !"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }

      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(replyIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Returns null when cancelled (status unchanged; the caller reports it), failed, stale or not
   * found. Staleness example: max age 86400000 and a timestamp 90000000 ms before now gives
   * elapsed 90000000, which is over the limit, so the result is STALE. A timestamp later than now
   * gives a negative elapsed and is stale as well.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before the load so the time the load itself takes does not count toward elapsed.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.hasFailed())
          return playlist;

        long elapsed = now - loader.timestamp;
        // a non-positive max age disables the staleness check
        if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // Only a playlist that passed every check is reported to AudioService.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException se)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Status always goes in; filename and playlist id only when non-null, so receivers must allow
   * for either being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent anIntent = new Intent();
    anIntent.setAction(BROADCAST_ERROR);
    anIntent.addCategory(Intent.CATEGORY_DEFAULT);
    anIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      anIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      anIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(anIntent);
  }

  /**
   * The name is given to the IntentService worker thread.
   */
  public Audio548201_PlaylistManager() { super("Audio548201_PlaylistManager"); }

  /**
   * These read the persisted status, so any component with a context can query them without a
   * running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Every outcome in onHandleIntent broadcasts, so this must be ready before any intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      // - ensure that if the loader is running, it no longer is!
      // - but don't cancel a save operation!!!
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    // The expander is stopped through cancel(); the loader above has its state written directly.
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  /**
   * Runs on the main thread while the worker may be busy, so the flags are set at once rather than
   * when the cancel intent's turn comes. The cancelled flag stays set for this instance, so an
   * expand handled later in it ends in CANCELLED_EXPANDING and a load in CANCELLED_LOADING.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // Stopping leads to onDestroy, which checks the loader and the expander once more.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
