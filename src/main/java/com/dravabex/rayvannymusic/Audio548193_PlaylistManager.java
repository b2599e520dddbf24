/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, keeping the current playlist in a static field that callers and later requests share.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so the static
 * helpers can read progress from any context. Results go out as local broadcasts whose actions
 * start with getActionPrefix. A CANCEL intent is caught in onStartCommand on the main thread; it
 * flags the running loader or expander, and onHandleIntent checks those flags after each step.
 * EXPAND and SAVE work on sharedPlaylist, so a load or setSharedPlaylist must come first.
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
 * Loads, expands and saves playlist data in the background and reports
 * the outcome through local broadcasts.
 */

public class Audio548193_PlaylistManager extends IntentService {

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is never reset, so after one cancel every later LOAD reports CANCELLED_LOADING and every
     * EXPAND stops early for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to tell receivers why a request failed.
     */
    private volatile PlaylistStatus status;
    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
     * the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand, and it is the input to EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;

    public Audio548193_PlaylistManager() {
        super("Audio548193_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the stored preference keeps what the last
        // run wrote until setStatus is called again.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the parsed playlist only when the fetch was neither cancelled nor failed and its
     * age fits the limit; otherwise returns null.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Each load makes a new loader and replaces the field, so a cancel only reaches the most
        // recent loader.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // The clock is read before loading, and age is measured against loader.timestamp.
                // With a one-day limit of 86400000 ms and a timestamp 90000000 ms before this
                // time, the age is over the limit and the result is STALE.
                long time = System.currentTimeMillis();
                loader.load(this, playlistFileName);

                // A failed or cancelled load returns null. A cancelled one leaves the status at
                // LOADING, and onHandleIntent then detects the cancel through loader.isCancelled.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // A non-positive maximum age accepts a playlist of any age
                        long playlistAge = time - loader.timestamp;
                        // When the limit is positive, a negative age (a timestamp later than the
                        // request time) is rejected. With a limit of 3600000 ms, an age of 1800000
                        // ms is accepted.
                        if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is notified here, before onHandleIntent stores the
                            // playlist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND so that receivers can tell it apart from
                // other read errors.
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

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Uses the same preference file and key that setStatus writes. If the key is absent, the
        // status is UNKNOWN.
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.dravabex.rayvannymusic.Audio548193.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These checks read the stored status, not the field, so callers without a service instance
     * can still poll progress.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
        // broadcast. The success path returns early, so the tail of the method runs only on bad
        // input or an IOException.
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader's state untouched.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", fileName);

                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously on the worker thread, so a getStatus call made after this
        // returns sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.dravabex.rayvannymusic.Audio548193.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when they are non-null, so receivers must treat both
     * as optional. STATUS carries the current field value, so callers set the status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return "com.dravabex.rayvannymusic.Audio548193.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // Sets a maximum age of 0, which accepts a playlist of any age. An intent without this
        // extra gets the one-day default in onHandleIntent.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio548193_PlaylistManager.class);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any broadcast; onCreate runs before the first onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only loaders that are still running or pending are marked cancelled, so a finished one
        // keeps its state.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        Intent broadcast;
        String action = intent.getAction();

        // The LOAD branch ends with exactly one broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
        // ERROR.
        if((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age defaults to 86400000 ms, which is one day.
            long maxAge = intent.getLongExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checks all three cancel sources after loading returns, so a cancel that arrives
                // after the file was read still suppresses the loaded broadcast.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast is sent, so receivers
                            // can fetch it with getSharedPlaylist.
                            sharedPlaylist = playlist;

                            broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A null result that was not cancelled (stale, not found or failed) is
                        // reported here, and STATUS says which of these it was.
                        broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", filename);

                        localBroadcastManager.sendBroadcast(broadcast);
                        return;
                    }

                    return;
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // A null or empty file name is reported as a load error without trying to read
                // anything.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

            return;
        }
        else if((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static field once, so a concurrent setSharedPlaylist cannot swap the
            // playlist partway through.
            Playlist shared = sharedPlaylist;
            if(shared == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = shared.id;

            // Every id falls back to 0 when its extra is missing; all four are passed straight to
            // getStringArray.
            int filesResId = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME");
            // An empty name turns saving off. A null name passes this check, but savePlaylist then
            // rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, shared.id);
                return;
            }
            else if(shared != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(shared.id, shared.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander starts from the shared playlist's current lists, and expand
                        // receives the four resource arrays. build then returns the expanded
                        // Playlist.
                        expander.files = shared.files;
                        expander.titles = shared.titles;
                        expander.descriptions = shared.descriptions;
                        expander.trackTypes = shared.trackTypes;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked after expand returns, so a cancel that arrives during
            // expansion throws away its result.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if(expandedPlaylist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the shared one only after AudioService has
                    // been notified.
                    sharedPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(broadcast);
                }

                // Saving runs in the same request, so the status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING, and savePlaylist sends the final broadcast.
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is shared. If none has been loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(sharedPlaylist, intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME"));
        }
        else if((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // even while the worker is busy with an earlier request.
            if((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop. super.onStartCommand still queues the CANCEL
                // intent, and its branch in onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
