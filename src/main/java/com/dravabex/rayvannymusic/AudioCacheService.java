/*
 * Keeps the in-memory cache map for the current cache file, starts audio downloads into it, and
 * coordinates loading, saving and merging of cache files through separate helper services.
 * Requests come in as public method calls or as onStartCommand actions; enqueueDownload starts
 * FileDownloader and moves the service to the foreground. The four inner receivers, registered in
 * onCreate on the local broadcast manager, react to the helpers' result broadcasts: they update
 * cacheMap, adjust pendingDownloads and activeDownloads, and re-announce results as
 * AudioCache.broadcast actions. Maps reach the loader and saver through the static cacheMaps
 * registry, keyed by cache file name. savingFile and loadingFile filter out duplicate requests,
 * and lastChangeTime versus lastSaveTime decides whether a save is needed.
 */
package com.dravabex.rayvannymusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {

    /**
     * Process-wide registry of maps by cache file name. startSaving registers a map here before it
     * starts the saver with only the file name in its intent, and the merge branch of the loader
     * receiver looks maps up here. It is created lazily on the first register call.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * An empty or null key is ignored. A null value removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values with a NullPointerException;
     * registerCacheMap(name, null) therefore works as unregister.
     */
    public static void registerCacheMap(final String key, final AudioCacheMap value)
    {
        if (key == null || key.length() <= 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (value != null) {
                cacheMaps.put(key,value);
            }
            else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before any map was ever registered, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(key);
    }

    /**
     * Starts a save only when a change was stamped after the last finished save. startSaving still
     * skips it when currentFile is empty or a save of the same name is already in flight.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges()) {
            startSaving(currentFile,cacheMap);
        }
    }

    /**
     * Stores the boolean "notfound_" + filename in the private preferences file
     * "AudioCacheService". mergeAndDeleteCache reads this flag and never asks the loader for a
     * flagged name again. apply() writes to disk asynchronously, so the call returns at once.
     */
    private static void markNotFound(final Context context,final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the saver's outcome broadcasts. An outcome counts only when its file name equals
     * savingFile, so late results for an earlier save are dropped. Every accepted outcome clears
     * savingFile and then starts any load that waits in pendingFile. Only SAVED moves
     * lastSaveTime, so after a cancel or an error the map still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Stamping lastSaveTime makes hasUnsavedChanges false until the next change.
                    // For example, a change at 1000 and a save finished at 1500 give 1000 > 1500,
                    // which is false.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    // Clearing is needed because startSaving refuses a file name equal to
                    // savingFile; without it the same file could never be saved again.
                    savingFile = "";
                    // Starts the deferred load only after the save has finished, so the load does
                    // not overlap with a save that is still running.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts. Loads flagged MERGE_AND_DELETE come from
     * mergeAndDeleteCache and are recognised by that extra alone, because such loads never set
     * loadingFile. Normal loads count only when their file name matches currentFile or
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Merge path: the map registered under the other file's name absorbs the
                    // current map through merge(). It then becomes cacheMap and is registered
                    // under currentFile. Finally the other file is deleted, flagged as not found
                    // and dropped from the registry, so it is never merged twice.
                    if (intent.getBooleanExtra("com.dravabex.rayvannymusic.extra.MERGE_AND_DELETE",false)) {
                        boolean success = false;
                        // Merging the current file into itself would delete its own file, so that
                        // name is excluded. success stays false when no map was registered for the
                        // file, and then nothing is broadcast.
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            final AudioCacheMap map = AudioCacheService.getCacheMap(file);
                            if (map != null) {
                                // Listeners are moved onto the incoming map so that its status
                                // changes and deletions are reported by this service once it
                                // becomes current.
                                map.cacheMapListener = cacheMapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Re-registering under currentFile makes later lookups and saves
                                // by the current name find the merged map; its entry under the
                                // other name is removed further down.
                                registerCacheMap(currentFile,cacheMap);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. FileDeleteTask deletes it off this
                                // call, and its callback ignores the result.
                                File fileToDelete = getFileStreamPath(file);
                                final String filename = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {

                                        }
                                    });
                                    fileDeleteTask.execute(filename);
                                }
                                // The flag is set whether or not the delete succeeds, so a file
                                // left on disk is still not offered for merging again.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change marks the merged map as unsaved, so the next
                            // saveCurrentCache writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }

                    }
                    else if (file.equals(currentFile)) {
                        // loadingFile is cleared only after this call. If a load started by
                        // loadCache finds no registered map, the loadCache inside setCurrentFile
                        // therefore sees the name equal to loadingFile and does not start a second
                        // load. With merge true, the entries held in memory before the load are
                        // merged into the loaded map.
                        setCurrentFile(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
                if (intent.getBooleanExtra("com.dravabex.rayvannymusic.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,file);
                }
                else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
                // Errors of merge loads are dropped silently; only the tracked normal load is
                // reported as an error and freed.
                if (!intent.getBooleanExtra("com.dravabex.rayvannymusic.extra.MERGE_AND_DELETE",false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the current one. A key still in pendingDownloads
     * releases one slot of activeDownloads. Keys the downloader receiver already counted are only
     * re-announced.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dravabex.rayvannymusic.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // send() throws CanceledException when the PendingIntent was cancelled
                            // by its creator. It is caught so that the bookkeeping below still
                            // runs.
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // FileDownloaderReceiver removes a key from pendingDownloads before it starts
                    // the updater. When that receiver already counted the key, this branch is
                    // skipped and the download is counted down only once.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when it becomes empty, so isPendingDownload
                            // short-circuits on null; addPendingDownload creates it again on
                            // demand.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // When the last active download ends, the map is saved and the foreground
                        // state ends. stopForeground(true) also removes the download notification.
                        // The clamp at 0 keeps surplus finish events from driving the counter
                        // negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancel for a key this service is not tracking changes nothing and is not
                    // re-broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same bookkeeping as for a cancel; an updater error is not re-broadcast to
                    // clients.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. An event applies to cacheMap when the
     * download was started for currentFile or when the current map already tracks the key. A
     * download tagged with another cache file is also passed to AudioCacheUpdater so that the
     * other file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // enqueueDownload tags each request with currentFile as it was at request time, so
            // downloads started before a switchFile carry the previous name.
            final String file = intent.getStringExtra("com.dravabex.rayvannymusic.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the current cache file.
            final boolean forCurrentFile = file != null && file.equals(currentFile);
            if ("com.dravabex.rayvannymusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.dravabex.rayvannymusic.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // ArraySet ignores a duplicate add, so this repeat of the add made in
                        // enqueueDownload leaves the set unchanged. DOWNLOADING does not touch
                        // activeDownloads.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.dravabex.rayvannymusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.dravabex.rayvannymusic.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY",false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the removal below, since isPendingDownload is always false
                        // once the key has left the set. For the current file the slot is released
                        // even when the key was never recorded as pending.
                        boolean pending = forCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Clients get DOWNLOADED before any save that the counter dropping to 0
                        // may start.
                        broadcastDownloaded(key, path);
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above also applied the event to the current
                    // map, so the other cache file records the download as well.
                    if (!forCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra("com.dravabex.rayvannymusic.extra.TO_PATH");
                        if (file != null && !file.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent intentDownload = new Intent("com.dravabex.rayvannymusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // included. The three putExtra calls that follow then overwrite
                                // their own keys.
                                intentDownload.putExtras(intent.getExtras());
                            }
                            intentDownload.putExtra("com.dravabex.rayvannymusic.extra.AUDIO_CACHE_FILENAME", file);
                            intentDownload.putExtra("com.dravabex.rayvannymusic.extra.KEY", key);
                            intentDownload.putExtra("com.dravabex.rayvannymusic.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentDownload);
                        }
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("com.dravabex.rayvannymusic.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dravabex.rayvannymusic.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        final String path = intent.getStringExtra("com.dravabex.rayvannymusic.extra.TO_PATH");
                        if (path != null) {
                            filename = path;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0)
                                pos = filename.lastIndexOf('\\');
                            if (pos >= 0)
                                filename = filename.substring(pos + 1);
                        }
                        // The shared builder is changed in place, so the text and progress set
                        // here stay on it until enqueueDownload resets the text.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground in enqueueDownload, so the
                        // foreground notification is updated instead of a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        // Slot release mirrors DOWNLOADED. Note that a cancel is not re-broadcast
                        // to clients; the status change is reported through statusListener.
                        if (forCurrentFile || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        final String message = intent.getStringExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE");
                        // The downloader's own message is forwarded when present; otherwise a
                        // generic ERROR with no file name is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file that cacheMap belongs to; it stays "" until the first switchFile or
     * setCurrentFile.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or "" when idle. onCreate sets it to "" when the saver receiver
     * is registered.
     */
    private String savingFile;
    /**
     * Name of the normal load in flight, or "" when idle. Merge loads never set it.
     */
    private String loadingFile;
    /**
     * Name of a load deferred until the running save finishes; the saver receiver and loadCache
     * clear it.
     */
    private String pendingFile = "";
    /**
     * Keys whose downloads this service is counting; null instead of an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges; it is stamped on status changes, loads and
     * merges.
     */
    private long lastChangeTime; // millis
    private long lastSaveTime; // millis
    /**
     * Downloads keeping the service in the foreground. enqueueDownload raises it, the finish
     * handlers lower it, and their clamps keep it at 0 or above.
     */
    private int activeDownloads;
    /**
     * Assigned in onCreate. Every broadcast method and receiver registration depends on it, so
     * nothing may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to every map that becomes current; onDestroy detaches it.
     */
    private StatusListener statusListener;
    private AudioCacheMap.CacheMapListener cacheMapListener;
    /**
     * Map of currentFile. Package access lets code in the same package read it; it becomes null
     * after onDestroy, which the public accessors check.
     */
    AudioCacheMap cacheMap;

    /**
     * Runs before onCreate, so the listeners built here must not fire until broadcastManager is
     * set. The initial map receives only cacheMapListener here; statusListener is attached to it
     * in onCreate.
     */
    public AudioCacheService()
    {
        super();
        activeDownloads = 0;
        statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(final String file, final CacheItem.CacheState status) {
                // Every status change marks the map as unsaved, so the next saveCurrentCache
                // writes it. The change is forwarded to clientListener when one is set.
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChanged(file, status);
                if (clientListener != null) {
                    clientListener.onStatusChanged(file, status);
                }
            }
        };
        cacheMapListener = new AudioCacheMap.CacheMapListener() {
            @Override
            public void onFileDeleted(final String key, final String path, final boolean success) {
                if (success) {
                    broadcastDeleted(key,path);
                }
                else {
                    // Reports a failed delete as an ERROR broadcast whose message is a localised
                    // string formatted with the path.
                    broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                }
            }
        };
        cacheMap = new AudioCacheMap(cacheMapListener);
    }

    /**
     * Makes filename the current cache file. If no map is registered for it, an empty map (with
     * merge set, the current map) is registered and a load is started. Otherwise the registered
     * map is reused with this service's listeners reattached.
     */
    private void setCurrentFile(final String filename, final boolean merge)
    {
        final AudioCacheMap nextMap = getCacheMap(filename);
        if (nextMap == null) {
            // With merge false, or with no current map, the new name starts from an empty map.
            // With merge true the in-memory entries are kept and registered under the new name
            // while the file loads.
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename,cacheMap);
            loadCache(filename);
        }
        else {
            nextMap.cacheMapListener = cacheMapListener;
            nextMap.statusListener = statusListener;
            if (merge && cacheMap != null && nextMap != cacheMap) {
                nextMap.merge(cacheMap);
            }
            cacheMap = nextMap;
        }
        // Assigned after the map swap; the LOADED and DOWNLOADED handlers compare incoming names
        // against this value.
        currentFile = filename;
    }

    /**
     * For example, lastChangeTime 2000 and lastSaveTime 1500 give true; both start at 0, so a new
     * service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * Built once and reused, so the title, icon and ongoing flag persist while PROGRESS and
     * enqueueDownload only change the text and the bar. The "audio_cache" channel it names is
     * created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These broadcast helpers each send a local, in-process broadcast with CATEGORY_DEFAULT,
     * carrying the file name or the key and path as extras.
     */
    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as the other error helpers, but with an empty FILE extra and no
     * ERROR_MESSAGE, so receivers cannot tell which file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action; receivers tell it apart by the presence of ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String file, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", key);
        intent.putExtra("com.dravabex.rayvannymusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", key);
        intent.putExtra("com.dravabex.rayvannymusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", key);
        intent.putExtra("com.dravabex.rayvannymusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", key);
        intent.putExtra("com.dravabex.rayvannymusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(final String file, final CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravabex.rayvannymusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which CacheState.valueOf can turn back into the
        // constant.
        intent.putExtra("com.dravabex.rayvannymusic.extra.STATUS", status.name());
        intent.putExtra("com.dravabex.rayvannymusic.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null, empty and already-loading names are ignored, so repeated requests for one file start a
     * single loader. loadingFile is set before startService so that LOADED for this name is
     * accepted. If the name was waiting in pendingFile it no longer waits.
     */
    final void loadCache(final String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dravabex.rayvannymusic.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is passed through the registry, under the
     * same name, before the saver starts. A second save of a name already being saved is ignored
     * until the saver reports back.
     */
    private void startSaving(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this,AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename,map);
            intent.putExtra("com.dravabex.rayvannymusic.extra.FILENAME",filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns true when the key is already pending, when a cached file for it exists on disk (no
     * download), or when a download was queued. It returns false for an empty key, a null map, or
     * caching disabled with no usable cached file. With force true the on-disk check is skipped.
     */
    public final boolean enqueueDownload(final String key, final boolean force, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        boolean status = false;
        if (isPendingDownload(key))
            return true;

        if (cacheMap != null && key != null && key.length() > 0) {
            // When the map says cached but the file is gone from disk, status stays false and the
            // code below downloads the file again.
            if (!force && cacheMap.isCached(key)) {
                final String toPath = cacheMap.getPath(key);
                File file = new File(toPath);
                if (file.exists()) {
                    // File already exists in cache
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key,toPath);
                    status = true;
                }
            }

            if (!status && CacheSettings.isEnabled()) {
                // Go to the foreground with the download notification before anything is queued
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each download started here raises activeDownloads and puts the service in the
                // foreground. The finish handlers lower the counter again.
                activeDownloads++;
                startForeground(R.id.audio_download_notification,notification);

                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                // Creates the cache directory if it is missing; mkdirs on an existing directory is
                // a no-op and its result is ignored.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                // The generated path is stored in the map first, then read back for TO_PATH, so
                // the map and the downloader agree on the destination.
                final String toPath = cacheMap.generatePath(key);
                cacheMap.setPath(key, toPath);

                Intent eventIntent = new Intent(this, FileDownloader.class);
                eventIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", key);
                eventIntent.putExtra("com.dravabex.rayvannymusic.extra.TO_PATH", cacheMap.getPath(key));
                eventIntent.putExtra("com.dravabex.rayvannymusic.extra.ACCEPT_HEADER", "audio/*");
                eventIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at request time;
                // FileDownloaderReceiver later compares this tag with currentFile.
                eventIntent.putExtra("com.dravabex.rayvannymusic.extra.AUDIO_CACHE_FILENAME",currentFile);
                eventIntent.putExtra("com.dravabex.rayvannymusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    eventIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The destination file is not to be overwritten. The downloader is asked for audio
                // through the Accept header and gets text/html as an unacceptable MIME type.
                eventIntent.putExtra("com.dravabex.rayvannymusic.extra.OVERWRITE",false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                eventIntent.putStringArrayListExtra("com.dravabex.rayvannymusic.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);

                startService(eventIntent);

                // Recorded after the request is sent; the DOWNLOADING broadcast adds the same key
                // again without effect.
                addPendingDownload(key);
                status = true;
            }
        }

        return status;
    }

    /**
     * These setters delegate to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setCached(final String file, final boolean cached) { if (cacheMap != null) cacheMap.setCached(file,cached); }
    public final void setProgress(final String file, final int progress) { if (cacheMap != null) cacheMap.setProgress(file,progress); }
    public final void setStatus(final String file, final CacheItem.CacheState status) { if (cacheMap != null) cacheMap.setStatus(file,status); }

    /**
     * Asks the loader to read another cache file flagged MERGE_AND_DELETE; the loader receiver
     * then folds it into the current map and deletes it. Names flagged as not found and
     * currentFile itself are skipped. filename must not be null.
     */
    public final void mergeAndDeleteCache(final String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                final SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_"+filename,false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dravabex.rayvannymusic.extra.FILENAME", filename);
                intent.putExtra("com.dravabex.rayvannymusic.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }

    /**
     * Three cases. The same name does nothing. With no current name, the name is adopted and the
     * in-memory entries kept (merge true). Otherwise the old map is registered and saved under the
     * old name, then the switch happens without merge. For example, with currentFile "a",
     * switchFile("b") saves under "a" and then uses the registered map for "b", or a fresh map
     * plus a load.
     */
    public final void switchFile(final String filename)
    {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        registerCacheMap(currentFile, cacheMap);
                        // Runs before setCurrentFile, while cacheMap is still the old map;
                        // switching first would save the new file's map under the old name.
                        saveCacheFor(currentFile);
                    } else {
                        setCurrentFile(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Also reached when cacheMap is null; the new name then gets its registered map or a
            // fresh one.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Always saves the current cacheMap under the given name.
     */
    private void saveCacheFor(final String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Creates the set on first use, since it is kept null while empty.
     */
    private void addPendingDownload(final String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Optional extra receiver of status changes, called by statusListener when non-null.
     */
    private CacheSession.StatusListener clientListener;

    /**
     * A missing FILENAME falls back to currentFile. ONLY_IF_CHANGED turns the request into a no-op
     * when nothing has changed since the last save.
     */
    private void saveCache(final Intent intent)
    {
        String filename = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
            filename = currentFile;
        }

        boolean onlyIfChanged = intent.getBooleanExtra("com.dravabex.rayvannymusic.extra.ONLY_IF_CHANGED", false);
        if (!onlyIfChanged || hasUnsavedChanges()) {
            saveCacheFor(filename);
        }
    }

    /**
     * Same fallback to currentFile; loadCache(String) then drops empty names and duplicates.
     */
    private void loadCache(final Intent intent)
    {
        String filename = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
            filename = currentFile;
        }

        loadCache(filename);
    }

    /**
     * OVERWRITE maps to the force flag, so a set OVERWRITE downloads again even when a cached copy
     * exists.
     */
    private void downloadFile(final Intent intent)
    {
        final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FROM_URI");
        final boolean force = intent.getBooleanExtra("com.dravabex.rayvannymusic.extra.OVERWRITE",false);
        final boolean autoplay = intent.getBooleanExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY",false);
        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT");
        enqueueDownload(key,force,autoplay,autoplayIntent);
    }

    /**
     * The key comes from FROM_URI, the same extra used for downloads.
     */
    private void deleteFile(final Intent intent)
    {
        final String key = intent.getStringExtra("com.dravabex.rayvannymusic.extra.FROM_URI");
        deleteCachedFile(key);
    }

    /**
     * Sets up the managers and the notification channel, makes sure a map of this service's own is
     * current, attaches statusListener, and registers the four receivers once each. Registering
     * the saver and loader receivers resets savingFile and loadingFile to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" matches the one
        // passed to getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is reached through the class, so a fresh map replaces it; attaching this service's
        // listeners to it would affect every other holder of that instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusListener = statusListener;
        // The null checks keep each receiver registered only once; onDestroy nulls them again
        // after unregistering.
        if (downloaderReceiver == null)  {
            final IntentFilter filter = new IntentFilter("com.dravabex.rayvannymusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravabex.rayvannymusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravabex.rayvannymusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravabex.rayvannymusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravabex.rayvannymusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,filter);
        }

        if (saverReceiver == null)  {
            final IntentFilter filter = new IntentFilter("com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null)  {
            final IntentFilter filter = new IntentFilter("com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)  {
            final IntentFilter filter = new IntentFilter("com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a binder holding this service and call the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no broadcast is handled during teardown. savingFile is
     * reset before saveCurrentCache so that a save still in flight for the same name does not
     * block this final one. cacheMap is cleared only after saveCurrentCache has handed it to
     * startSaving.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null)  {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The result of this final save arrives after the saver receiver is gone, so lastSaveTime
        // is not updated here.
        saveCurrentCache();

        if (cacheMap != null) {
            // Detaches the listeners so the map, which may still be registered in the static
            // registry, no longer calls back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.cacheMapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only keep the service started, and
        // unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.dravabex.rayvannymusic.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.dravabex.rayvannymusic.AudioCache.action.SAVE_CACHE")) {
            saveCache(intent);
        }
        else if (action.equals("com.dravabex.rayvannymusic.AudioCache.action.LOAD_CACHE")) {
            loadCache(intent);
        }
        else if (action.equals("com.dravabex.rayvannymusic.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD")) {
            downloadFile(intent);
        }
        else if (action.equals("com.dravabex.rayvannymusic.AudioCache.action.DELETE")) {
            deleteFile(intent);
        }
        // START_NOT_STICKY: after being killed the service is not restarted until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * The accessors below fall back to false, "" or CacheItem.empty() once onDestroy has cleared
     * cacheMap.
     */
    public final boolean isTracked(String filename) {
        if (cacheMap != null) {
            return cacheMap.contains(filename);
        }
        return false;
    }

    public final boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    public final String getCachePath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getPath(filename);
        }
        return "";
    }

    public final CacheItem getCacheItem(String file) {
        if (cacheMap != null) {
            return cacheMap.getItem(file);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns false when caching is disabled or the key is not cached. It returns true when a
     * delete was queued, when the file was already missing (the map is updated at once), and when
     * the path is empty (nothing changes). A queued delete updates the map and broadcasts only in
     * its callback.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cacheMap == null || filename == null || filename.length() <= 0 || !CacheSettings.isEnabled()) {
            return false;
        }

        if (cacheMap.isCached(filename)) {
            final String path = cacheMap.getPath(filename);
            if (path != null && path.length() > 0) {
                boolean exists = new File(path).exists();
                if (exists) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            if (deleted) {
                                cacheMap.setCached(filename, false);
                                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename,path);
                            }
                            else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                    return true;
                }
                else {
                    // The file is already gone from disk, so the entry is simply marked as not
                    // cached.
                    cacheMap.setCached(filename, false);
                    cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    public final boolean startDownload(String filename) {
        // Equivalent to a plain DOWNLOAD request: no forced download again and no autoplay.
        return enqueueDownload(filename,false,false,null);
    }

    /**
     * Only QUEUED and DOWNLOADING items are cancelled. The counters are not touched here; the
     * downloader's CANCELLED broadcast, handled in FileDownloaderReceiver, releases the slot.
     */
    public final void cancelDownload(String filename) {
        if (cacheMap == null || filename == null || filename.length() <= 0)
            return;

        CacheItem.CacheState status = cacheMap.getStatus(filename);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent eventIntent = new Intent("com.dravabex.rayvannymusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            eventIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", filename);
            eventIntent.putExtra("com.dravabex.rayvannymusic.extra.TIMESTAMP", System.currentTimeMillis());
            eventIntent.putExtra("com.dravabex.rayvannymusic.extra.AUDIO_CACHE_FILENAME",currentFile);
            startService(eventIntent);
        }
    }

    final boolean isPendingDownload(final String key)
    {
        // Safe for a null key and for the null set used when nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
}
