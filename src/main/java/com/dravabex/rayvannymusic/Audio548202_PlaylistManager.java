/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. A LOAD reads a playlist file, checks its age and publishes it as the
 * shared current playlist. An EXPAND rebuilds that playlist from four string-array resources and
 * can then save it. A SAVE writes the current playlist to a file. Progress is kept as a
 * PlaylistStatus in SharedPreferences, so the static helpers can read it from any context. A
 * CANCEL is handled as soon as it arrives, before the queue reaches it, by flagging and cancelling
 * the active loader and expander.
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

import static com.dravabex.rayvannymusic.PlaylistStatus.*;

public class Audio548202_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so one value is shared by every instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it, along with any caller of setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio548202_PlaylistManager()
    {
        // IntentService handles the queued intents one at a time on a single worker thread, so
        // LOAD, EXPAND and SAVE never overlap within one instance.
        super("Audio548202_PlaylistManager");
    }

    /**
     * A max age of 0 fails the maxAgeMilliSecs > 0 test in loadPlaylist, so the file is accepted
     * however old its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548202_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // Override age check

        return(intent);
    }

    /**
     * Returns null on cancel, failure, missing file, IO error or stale data, and records the
     * reason only through setStatus, which onHandleIntent forwards in its NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load:
                // with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms older than
                // now gives STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns null without changing the status; onHandleIntent then
                // sees the loader's cancelled state and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // return null
                } else {
                    long age = now - playlistLoader.timestamp;
                    // A negative age means the stored timestamp is later than now, and it is
                    // treated as stale just like one past the limit.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent stores the playlist as
                        // current and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * The stored names always come from ps.name() in setStatus, so valueOf receives a constant
     * name; with no stored entry the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences("com.dravabex.rayvannymusic.Audio548202.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
        }

        return(status);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, so receivers can filter on it; the
     * EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist and a null or empty filename before touching storage; a null
        // filename is then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set before the broadcast goes out, so a receiver that calls
                    // getStatus already sees it.
                    setStatus(SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps both copies of the status: the field feeds the broadcasts, and commit() writes the
     * preference synchronously, so the static getStatus sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        SharedPreferences prefs = getSharedPreferences("com.dravabex.rayvannymusic.Audio548202.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", ps.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status field, so every caller sets the failure status first; the filename and
     * playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return(getStatus(wrapper) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return(
                status == LOADING ||
                        status == EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return(
                status == SAVING ||
                        status == EXPANDING
        );
    }

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If this got shut down before finishing either a load or an
     * expand, set the state accordingly
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; any other running or pending load has its loader
        // state forced to CANCELLED.
        if (
                status != SAVING &&
                        playlistLoader != null && (
                        playlistLoader.isRunning() ||
                                playlistLoader.isPending()
                )) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled through its own method rather than by setting a state field.
        if (
                playlistExpander != null && (
                        playlistExpander.isRunning() ||
                                playlistExpander.isPending()
                )) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            String action = workIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding is true even for a
                // request that fails at once.
                setStatus(LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to one day in milliseconds;
                // buildLoadIntent always supplies 0 instead.
                long maxAgeMilliSecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a load cancelled after it
                    // produced a playlist still reports CANCELLED_LOADING. Because cancelled is
                    // never cleared here, every later LOAD on this instance also reports it.
                    if (cancelled
                            || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()
                            ) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current only on success, so a failed or stale
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist from an earlier LOAD, a setCurrentPlaylist
                // call or an earlier EXPAND; with none, it fails with ERROR_EXPANDING.
                setStatus(EXPANDING);
                Playlist pl = getCurrentPlaylist();
                if (pl == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = pl.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = (! "".equals(filename)) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {
                        // Skip expanding
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the metadata of the current playlist onto the expander,
                                // so the rebuilt playlist keeps its description, image, author and
                                // category.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = pl.description;
                                expander.imageUrl = pl.imageUrl;
                                expander.author = pl.author;
                                expander.category = pl.category;

                                // Expand the playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with loading, cancellation wins over a built playlist, so a cancelled
                    // expand never replaces the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                        // works on the expanded version.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Save playlist to backing store if requested
                        if (save) {
                            // Saving runs after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the moment the queue reaches this intent,
                // not the playlist that was current when it was sent.
                setStatus(SAVING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before the loader and expander are cancelled, so EXPAND's early check at the
                // cancelled flag catches a cancel that arrives before the expander exists.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
