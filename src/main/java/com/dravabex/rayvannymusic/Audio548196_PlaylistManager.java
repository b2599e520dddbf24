/*
 * Runs playlist commands (load, expand, save, cancel) one at a time on an IntentService worker
 * thread and reports each result through local broadcasts. Every stage is written to
 * SharedPreferences by setStatus, so the static helpers can report progress from any component
 * without a service instance. A successful load or expand replaces the static currentPlaylist,
 * which expand then reads and save writes to a file. Cancel requests come through onStartCommand
 * on the main thread and set volatile flags and loader state that the busy worker checks after its
 * step finishes.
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

public class Audio548196_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the running load or save; replaced for each job so onStartCommand and
     * onDestroy can mark that job CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the status most recently passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so each caller sets the status before broadcasting.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it survives between service instances; set by successful loads and expands and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio548196_PlaylistManager() {
        super("Audio548196_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist because it only
     * applies when max_age > 0; the one-day default in onHandleIntent applies only to intents that
     * lack the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.LOAD", null, context, Audio548196_PlaylistManager.class);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeded, was not cancelled and is fresh enough; then
     * it sets FRESH and tells AudioService. Otherwise it returns null with status NOT_FOUND, STALE
     * or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist newPlaylist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo == null) return null;

        try {
            // Taken before the load, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistIo.load(this, filename);
            // A failed load is ERROR_LOADING; a cancelled one returns null without touching
            // status, so it stays at whatever the caller set, LOADING from onHandleIntent.
            if (playlistIo.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                return newPlaylist;
            }
            // Example with max_age 86400000: a timestamp 90000000 ms before now gives age 90000000
            // > 86400000, so the result is STALE. A timestamp later than now gives a negative age,
            // which is also treated as stale.
            long age = now - playlistIo.timestamp;
            if (max_age > 0 && (age < 0 || age > max_age)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            newPlaylist = playlistIo.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);

        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from activities too;
     * it returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dravabex.rayvannymusic.Audio548196.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.dravabex.rayvannymusic.Audio548196.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected as ERROR_SAVING with an error
     * broadcast. Otherwise the file is written, and success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo == null) return;

        try {
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dravabex.rayvannymusic.Audio548196.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The STATUS extra carries the current status field, so callers must call setStatus first for
     * receivers to learn the reason.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null) intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers all read the persisted status, so they reflect the last state any instance
     * wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //===================
    // Service lifecycle
    //===================

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager; onCreate runs before any onHandleIntent, so it is set
        // before the worker first sends.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so CANCEL takes effect while the worker is busy instead of waiting
     * behind queued commands. The intent still goes to super and is queued, and onHandleIntent
     * ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // A save in progress is left to run so the file write is not cut off; loads, and expands
        // below, are marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    //===============
    // Command queue
    //===============

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.LOAD".equals(action)) {
            // Set before reading the extras so isLoadingOrExpanding reports true for the whole
            // load, including the early rejection below.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
            long max_age = intent.getLongExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 1 day by default
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, max_age);
            // Cancellation is checked after the load and wins even when a playlist was returned,
            // so a cancelled load never replaces currentPlaylist.
            boolean loadCancelled = cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled());
            if (loadCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the shared playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else {
                Intent broadcast = new Intent();
                broadcast.setAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
                broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if ("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND needs a playlist loaded or expanded earlier, because it works from
            // currentPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlist_id = playlist.id;
            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for an id that does not exist, such as the default 0.
            int files_res_id = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", 0);
            int titles_res_id = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptions_res_id = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int track_types_res_id = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a non-empty filename; a null filename passes this test,
            // and savePlaylist then rejects it with ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {

                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.link = playlist.link;
                        // Copies the source playlist's metadata into the expander, then builds a
                        // new playlist from the four parallel string arrays.
                        newPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                    }
                }
            }
            // A cancel delivered during expand() marks the expander, so it is checked here before
            // the result is used.
            boolean expanderCancelled = (expander != null && expander.isCancelled());
            if (expanderCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before receivers hear of it, and it
                // becomes currentPlaylist, so a later SAVE writes this version.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread after the EXPANDED broadcast, so it
                // moves the status on to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        } else if ("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again or ERROR_SAVING itself; setting it here marks the
            // state before the filename check.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME"));
        } else if ("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
}
