/*
 * Runs as an IntentService, so intents are handled one at a time on a worker thread. Each one has
 * its file name checked and its file read through AudioCacheMap.readFrom. The map is registered
 * unless the service was destroyed meanwhile. The outcome goes out as a local broadcast: ERROR for
 * a missing name or an unreadable file, FILE_NOT_FOUND, CANCELLED or LOADED. The merge flag is
 * never acted on here and is only carried through to the receivers.
 */
package com.dravabex.rayvannymusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file (extra FILENAME, in the app's private files) into an AudioCacheMap and
 * registers it with AudioCacheService under the file name before broadcasting LOADED. Every
 * broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.dravabex.rayvannymusic.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.dravabex.rayvannymusic.extra.MERGE_AND_DELETE";

    static final String ACTION_LOADED = "com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_FILE_NOT_FOUND = "com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ACTION_CANCELLED = "com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.dravabex.rayvannymusic.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set by onDestroy; a load that finishes afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An absent MERGE_AND_DELETE reads as false.
        final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            // filename may be null here and is echoed as null.
            broadcast(ACTION_ERROR, filename, merge);
            return;
        }
        final File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(ACTION_FILE_NOT_FOUND, filename, merge);
            return;
        }
        try {
            final AudioCacheMap map = AudioCacheMap.readFrom(file);
            // Cancellation is only checked after the read finishes, so a destroyed service never
            // registers the map it read.
            if (cancelled) {
                broadcast(ACTION_CANCELLED, filename, merge);
                return;
            }
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(ACTION_LOADED, filename, merge);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            broadcast(ACTION_ERROR, filename, merge);
        }
    }

    private void broadcast(final String action, final String filename, final boolean merge) {
        final Intent intent = new Intent(action);
        // Every category of an intent must appear in a receiver's filter for it to match, so
        // receivers have to list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
