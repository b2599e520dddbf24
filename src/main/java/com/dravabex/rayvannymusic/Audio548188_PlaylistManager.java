/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled in onStartCommand as soon as they arrive. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences under the key "STATUS", so
 * other components can poll it through readStatus and the isX helpers. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and expand and save work on whatever it holds, so a load or
 * setCurrentPlaylist must come before them.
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
import java.util.concurrent.TimeUnit;

/**
 * Handles loading, expanding, and saving playlists on the IntentService worker thread.
 */
public class Audio548188_PlaylistManager extends IntentService {

    /**
     * Shared by every action name, extra key and the preferences file name below, so all of them
     * stay unique to this package.
     */
    public static final String PACKAGE_PREFIX = "com.dravabex.rayvannymusic.";

    public static final String ACTION_PREFIX = PACKAGE_PREFIX + "Audio548188.PlaylistManager.";

    /**
     * Name of the private preferences file whose only key, "STATUS", holds the PlaylistStatus name
     * written by setStatus.
     */
    private static final String PREFERENCES_NAME = PACKAGE_PREFIX + "Audio548188.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String FILENAME_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";

    /**
     * Value is in milliseconds. A value of 0 or below turns off the age check in loadPlaylist, and
     * a missing extra defaults to one day in onHandleIntent.
     */
    public static final String MAX_AGE_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String SAVE_AFTER_EXPAND_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This and the next three extras carry string-array resource ids; a missing one stays 0 in
     * onHandleIntent.
     */
    public static final String FILES_RES_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

    public static final String TITLES_RES_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

    public static final String DESCRIPTIONS_RES_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String TRACK_TYPES_RES_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    public static final String STATUS_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save, and read on the main thread by cancel and onDestroy so they
     * can reach the loader in use.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance within the process and is shared with the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only by an ACTION_CANCEL request in onStartCommand and read by the worker between steps.
     */
    private volatile boolean cancelled;
    public Audio548188_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio548188_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled. Every broadcast goes through it, so only receivers
        // registered with LocalBroadcastManager in this process get them.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @param context  the context used to address this service.
     * @param fileName a string identifying the source file for the playlist.
     * @return an Intent that loads the playlist from the given file without an age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio548188_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        // Zero turns off the stale check, unlike a missing extra, which means one day.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it opened without cancellation or failure and is no older
     * than maxAge. A cancelled or failed open returns null and leaves the status unchanged; every
     * other null return records a status first.
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxAge) {

        Playlist result = null;

        PlaylistStatus statusCode;

        // Stored in the field before load starts, so a cancel arriving on the main thread can mark
        // this same loader.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before loading, so the age is measured against the start of the load.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // A failed loader also takes the else branch below, so the call ends with null and
                // ERROR_LOADING recorded.
                if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A negative age means the timestamp lies in the future, and that also counts as
                    // stale. For example, maxAge 86,400,000 with a timestamp 90,000,000 ms before now
                    // gives STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Status is already FRESH when AudioService is notified.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                } else {
                    return null;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come first; a
                // missing file yields NOT_FOUND instead of ERROR_LOADING.
                statusCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusCode = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch paths record their status here and return the still-null result.
            setStatus(statusCode);
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running, and gives UNKNOWN when nothing was stored yet. Enum.valueOf throws
     * IllegalArgumentException for a string that is not a constant name, and only setStatus writes
     * this key, using name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that ACTION_EXPAND and ACTION_SAVE work on without loading
     * a file first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing. Because status is SAVING, onDestroy
            // leaves this loader uncancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                // SAVED is recorded before the broadcast, and the return skips the error tail.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached from invalid input or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus statusCode) {
        status = statusCode;
        // commit writes synchronously, so the status is stored before the next broadcast and
        // readStatus elsewhere already sees it when that broadcast arrives.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", statusCode.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted value, not the field, so they can be called without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = readStatus(contextWrapper);
        return statusCode == PlaylistStatus.LOADING || statusCode == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = readStatus(contextWrapper);
        return statusCode == PlaylistStatus.SAVING || statusCode == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING; otherwise a running or pending loader is
        // marked CANCELLED. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            Playlist savedPlaylist;

            final String fileName = intent.getStringExtra(FILENAME_EXTRA);

            long defaultMaxAge = TimeUnit.DAYS.toMillis(1);
            // A missing extra gives 86,400,000 ms, while createLoadIntent passes 0, which disables
            // the age check.
            final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, defaultMaxAge);

            final boolean filenameProvided = fileName != null && !"".equals(fileName);

            // Here the error broadcast may carry a null filename, in which case broadcastError
            // omits that extra.
            if (!filenameProvided) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            savedPlaylist = loadPlaylist(fileName, maxAge);

            // Checked after loading, so even a fresh result is dropped and CANCELLED_LOADING is
            // reported when any cancel flag is set.
            final boolean loaderCancelled = playlistStore != null && playlistStore.isCancelled();
            final boolean expanderCancelled = playlistExpander != null && playlistExpander.isCancelled();

            // Give up if the service or one of its workers was cancelled.
            if (cancelled || loaderCancelled || expanderCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (savedPlaylist != null) {

                if (savedPlaylist != null) {

                    final Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before the broadcast, so receivers calling getCurrentPlaylist
                    // already see the new playlist.
                    currentPlaylist = savedPlaylist;

                    localIntent.putExtra(FILENAME_EXTRA, fileName);
                    localIntent.putExtra(PLAYLIST_ID_EXTRA, savedPlaylist.id);

                    // Broadcasts the Intent to receivers in this app.
                    broadcaster.sendBroadcast(localIntent);
                }

                return;
            }

            // A null result without a cancel leaves status STALE, NOT_FOUND or ERROR_LOADING. For
            // example, a file older than maxAge gives STATUS_EXTRA "STALE".
            final Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(STATUS_EXTRA, status.name());
            localIntent.putExtra(FILENAME_EXTRA, fileName);

            // Broadcasts the Intent to receivers in this app.
            broadcaster.sendBroadcast(localIntent);

        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is recorded first, so isExpanding and the other combined checks report it
            // during the work.
            setStatus(PlaylistStatus.EXPANDING);
            int filesArrayResourceId = 0;
            int titlesArrayResourceId = 0;
            int descriptionsArrayResourceId = 0;
            int trackTypesArrayResourceId = 0;
            String filename;
            boolean saveAfterExpanding;
            Playlist expanded = null;
            Resources res;

            // Read once into a local, so the whole expand uses one snapshot even if
            // setCurrentPlaylist changes the field meanwhile.
            final Playlist currentPlaylist = Audio548188_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;

            // Missing extras leave 0, which is not a valid resource id, so callers pass all four
            // arrays.
            filesArrayResourceId = intent.getIntExtra(FILES_RES_EXTRA, filesArrayResourceId);
            titlesArrayResourceId = intent.getIntExtra(TITLES_RES_EXTRA, titlesArrayResourceId);
            descriptionsArrayResourceId = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, descriptionsArrayResourceId);
            trackTypesArrayResourceId = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, trackTypesArrayResourceId);

            filename = intent.getStringExtra(FILENAME_EXTRA);
            // Worked case: a null filename makes "".equals(null) false, so the flag follows the
            // extra, and a later save then ends in ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                res = getResources();
                if (res != null) {
                    // The expander copies the id, name and metadata of the current playlist, so
                    // the expanded one keeps its identity.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(filesArrayResourceId);
                        final String[] titles = res.getStringArray(titlesArrayResourceId);
                        final String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
                        final String[] trackTypes = res.getStringArray(trackTypesArrayResourceId);

                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.category = currentPlaylist.category;
                        playlistExpander.imageUrl = currentPlaylist.imageUrl;
                        playlistExpander.version = currentPlaylist.version;

                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel can arrive on the main thread while expand runs; this check discards the
            // result in that case.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {

                // The order is EXPANDED recorded, AudioService notified, currentPlaylist replaced,
                // then the broadcast.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    final Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    Audio548188_PlaylistManager.currentPlaylist = expanded;

                    localIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);

                    // Broadcasts the Intent to receivers in this app.
                    broadcaster.sendBroadcast(localIntent);
                }

                // The save runs on the same worker thread after the broadcast, moving status to
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }

                return;
            }

            // Reached when getResources returned null and no playlist was built.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);

        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static currentPlaylist; with none set, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId) {

        if (intent != null) {
            String actionStr = intent.getAction();
            if (ACTION_CANCEL.equals(actionStr)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Requests a stop; onDestroy then repeats the cancel on any loader or expander
                // still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, but onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
