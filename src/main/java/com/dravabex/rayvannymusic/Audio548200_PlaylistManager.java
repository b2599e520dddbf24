/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each result through local broadcasts. onHandleIntent picks a branch by action. LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age. EXPAND builds a playlist from
 * the shared current playlist plus four string-array resources. SAVE writes the current playlist
 * to a file. Each status change is also persisted to SharedPreferences so the static helpers can
 * read it, and a CANCEL intent is caught in onStartCommand on the main thread so it can flag the
 * job already running.
 */
package com.dravabex.rayvannymusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548200_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and by callers of setCurrentPlaylist; a successful LOAD or EXPAND
   * replaces it, and EXPAND and SAVE take it as input, so with it still null EXPAND ends in
   * ERROR_EXPANDING and SAVE in ERROR_SAVING.
   */
  private static Playlist currentPlaylist;

  /**
   * These fields are written by onHandleIntent on the worker thread and read or changed by
   * onStartCommand and onDestroy on the main thread, so volatile keeps those writes visible across
   * the two threads.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent; LOAD checks it after loading, EXPAND before expanding.
   */
  private volatile boolean cancelled;
  /**
   * Obtained in onCreate, which runs before any intent is handled, so every send below has it;
   * broadcasts reach only receivers registered in this process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Audio548200_PlaylistManager() {
    super("Audio548200_PlaylistManager");
    // The starting status is held only in memory, so getStatus keeps returning the last persisted
    // status until the first setStatus call.
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * MAX_AGE of 0 makes the maxAge > 0 test in loadPlaylist fail, so a file of any age loads;
   * without this extra the handler would use 24 hours.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.LOAD", null, context,
        Audio548200_PlaylistManager.class);
    intent.putExtra(
        "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra(
        "com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    0L);
    return intent;
  }

  /**
   * Returns null on failure, cancel or a stale file, with the status recording which; on success
   * it sets FRESH and hands the playlist to AudioService.onPlaylistLoaded before the caller
   * broadcasts it.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if ( loader != null ) {
      try {
        // Taken before the load, so the age is measured from the start of loading.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A failed read sets ERROR_LOADING; on cancel, status is not touched here.
        if ( loader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
        if ( loader.isCancelled() || loader.hasFailed() ) {
          playlist = null;
        } else {
          // Example: maxAge 86,400,000 and a timestamp 30 hours before now give age 108,000,000,
          // so STALE; a timestamp later than now gives a negative age, also STALE.
          long age = now - loader.timestamp;
          if ( maxAge > 0  &&  (age < 0 || age > maxAge) ) {
            // Playlist is either from the future, or too old to resume
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            // Playlist is good as far as we can tell
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded( playlist );
          }
        }
      } catch (FileNotFoundException e) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        playlist = null;
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads what setStatus persisted, so any ContextWrapper of the app can query it even when the
   * service is not running; returns UNKNOWN when nothing is stored. The stored text goes to
   * valueOf, so it must name a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(
        "com.dravabex.rayvannymusic.Audio548200.PlaylistManager",
                                                                     MODE_PRIVATE);
    if ( settings != null  &&  settings.contains("STATUS") ) {
      String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      returnVal = PlaylistStatus.valueOf(statusName);
    }
    return returnVal;
  }

  /**
   * Prefix of the action and broadcast strings here; the extra keys use a prefix without
   * "Audio548200.".
   */
  public static String getActionPrefix() {
    return "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Needs a playlist and a non-empty filename; success sets SAVED and broadcasts PLAYLIST_SAVED
   * with the filename, while bad input or an IOException sets ERROR_SAVING and sends the error
   * broadcast. The loader field now holds the saving loader, which onDestroy leaves running while
   * status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean failed = true;
    if ( playlist != null  &&  filename != null  &&
                                 !"".equals(filename) ) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if ( loader == null ) {
        return;
      }
      try {
        loader.save(this, filename);
        // Cleared only after save returns, so an exception from save leaves failed true and
        // reaches the error path below.
        failed = false;
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(
            "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME",
            filename
        );
        broadcaster.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if ( failed ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field is updated first, then the name is written with commit, which is synchronous, so
   * getStatus elsewhere sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(
        "com.dravabex.rayvannymusic.Audio548200.PlaylistManager", MODE_PRIVATE);
    if ( settings != null ) {
      SharedPreferences.Editor editor = settings.edit();
      if ( editor != null ) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers set the error status before calling; filename and
   * playlistId are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(
        "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.ERROR"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        "com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS",
        status.name()
    );
    if ( filename != null ) {
      intent.putExtra(
          "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME",
          filename
      );
    }
    if ( playlistId != null ) {
      intent.putExtra(
          "com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID",
          playlistId
      );
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus( contextWrapper ) == PlaylistStatus.EXPANDING);
  }

  /**
   * These checks read the persisted status, so they show the last step a job reached even after
   * the service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus( contextWrapper );
    return (status== PlaylistStatus.LOADING ||
            status== PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus( contextWrapper );
    return (status== PlaylistStatus.SAVING ||
            status== PlaylistStatus.EXPANDING);
  }


  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled on destroy; a load that is running or pending is marked
    // CANCELLED directly through its state.
    if ( status != PlaylistStatus.SAVING  &&  loader != null  &&
         (loader.isRunning() || loader.isPending()) ) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // An unfinished expansion is stopped too, so it does not outlive the service.
    if ( expander != null  &&  (expander.isPending()  ||
                                expander.isRunning()) ) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ( "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.LOAD".
                                                                      equals(action) ) {
        // Persisted before the filename is checked, so observers see LOADING even for a request
        // that fails at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(
            "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
        // Without the extra, maxAge is 24*1000*60*60 = 86,400,000 ms.
        long maxAge = intent.getLongExtra(
            "com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (24*1000*60*60));
        Playlist playlist;
        if ( filename == null ||   "".equals(filename) ) {
          playlist = null;
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // Cancel wins over a null result; the service flag, the loader, or an expander still
          // held from an earlier EXPAND all lead to CANCELLED_LOADING.
          if ( cancelled  ||
               (loader != null  &&  loader.isCancelled())  ||
               (expander != null  &&  expander.isCancelled()) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if ( playlist == null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                "com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS",
                status.name()
            );
            broadcastIntent.putExtra(
                "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME",
                filename
            );
            broadcaster.sendBroadcast(broadcastIntent);
          } else if ( playlist != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
              "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(
                "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME",
                filename
            );
            broadcastIntent.putExtra(
              "com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID",
              playlist.id
            );
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ( "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.EXPAND".
                                                                      equals(action) ) {
        // Local copy, so a later setCurrentPlaylist does not change the source partway through.
        Playlist source = currentPlaylist;
        Playlist expanded = null;
        String playlistId = null;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String filename;
        boolean saveAfterExpanding;

        setStatus(PlaylistStatus.EXPANDING);
        if ( source != null ) {
          playlistId = source.id;
          // Each resource id defaults to 0 when its extra is absent.
          filesResId = intent.getIntExtra(
              "com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra(
              "com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra(
              "com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra(
              "com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra(
              "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
          // Example: a null filename makes !"".equals(filename) true, so the boolean extra
          // decides, and savePlaylist then rejects the null name with ERROR_SAVING; an empty
          // filename turns saving off.
          saveAfterExpanding = (!"".equals(filename)  &&
              intent.getBooleanExtra(
                  "com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false
              )
          );

          // A CANCEL that arrived before this point ends the job before any expansion starts.
          if ( cancelled ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if ( source != null ) {
            Resources r = getResources();
            if ( r != null ) {
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if ( expander != null ) {
                // Carry the source's settings over to the expanded playlist
                expander.currentIndex = source.currentIndex;
                expander.repeatMode = source.repeatMode;
                expander.playlistMode = source.playlistMode;
                expander.position = source.position;
                // Expand the source
                expanded = expander.expand(
                  r.getStringArray(
                            filesResId), r.getStringArray(titlesResId),
                            r.getStringArray(descriptionsResId),
                  r.getStringArray(trackTypesResId)).build();
              }
            }
          }
          // Tested before the null check so a cancelled expansion reports CANCELLED_EXPANDING even
          // when nothing was built.
          if ( expander != null  &&  expander.isCancelled() ) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if ( expanded == null ) {

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {

            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before currentPlaylist is replaced and
            // the broadcast goes out.
            AudioService.onPlaylistExpanded( expanded );
            if ( expanded != null ) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              );
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcastIntent.putExtra(
                "com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID",
                expanded.id
              );
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Runs after the EXPANDED broadcast, so status then moves on to SAVING and SAVED or
            // ERROR_SAVING.
            if ( saveAfterExpanding ) {
              savePlaylist(expanded, filename);
            }
          }
        } else {
          // No current playlist to expand; the error broadcast carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ( "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.SAVE".
                                                                     equals(action) ) {
        // Persisted even when savePlaylist then rejects a null playlist or empty filename and sets
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(
            "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ( "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.CANCEL".
                                                                      equals(action) ) {
        // No-op
      }
    }
  }

  /**
   * Runs on the main thread before the intent joins the worker queue, so CANCEL reaches the job
   * already running instead of waiting behind it; the intent is still queued, and onHandleIntent
   * does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    boolean cancel = (intent != null  &&
                      "com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.CANCEL".
                      equals( intent.getAction() ));
    if ( cancel ) {
      cancelled = true;
      if ( loader != null ) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ( expander != null ) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
