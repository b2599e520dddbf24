/*
 * Handles only SET_DOWNLOADED. It checks the file name and key, then takes the registered map, or
 * else reads the file or starts an empty map. It marks the key as downloaded at the given path
 * with state DOWNLOADED and writes the file back. A map read here is never registered, so its
 * change reaches only the file. Like AudioCacheSaver, it enters the foreground on every start with
 * the shared notification.
 */
package com.dravabex.rayvannymusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME). A map registered for that file is updated in place, else the file is
 * read; either way the file is written again. Started with startForegroundService. Broadcasts
 * SAVED, CANCELLED or ERROR with all extras it was started with (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.dravabex.rayvannymusic.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dravabex.rayvannymusic.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.dravabex.rayvannymusic.extra.KEY";
    static final String EXTRA_PATH = "com.dravabex.rayvannymusic.extra.PATH";

    static final String ACTION_SAVED = "com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.dravabex.rayvannymusic.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 5481002;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        // path may be null; it is stored as null and written to the file as an empty string.
        final String path = intent.getStringExtra(EXTRA_PATH);
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
            broadcast(ACTION_ERROR, intent);
            return;
        }
        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // With neither a registered map nor a file, an empty map is used, so the written
                // file then holds just this entry.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // Checked after any read and before any change, so a cancelled run leaves both map and
            // file as they were.
            if (cancelled) {
                broadcast(ACTION_CANCELLED, intent);
                return;
            }
            // On a registered map these calls change state that its other users see, and setStatus
            // tells the map's statusListener when the state changes.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            broadcast(ACTION_SAVED, intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            broadcast(ACTION_ERROR, intent);
        }
    }

    private void broadcast(final String action, final Intent startIntent) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers match the result to the key and path they asked for.
        if (startIntent.getExtras() != null)
            intent.putExtras(startIntent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
