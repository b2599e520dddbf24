/*
 * Each intent looks up the map AudioCacheService holds under the given file name and writes it to
 * that file through AudioCacheMap.writeTo, unless no map is registered or the service was
 * destroyed first. Intents are handled one at a time on the IntentService worker thread. The
 * foreground notification it posts is also used by AudioCacheUpdater. The outcome reaches
 * receivers in this process only, as a local broadcast.
 */
package com.dravabex.rayvannymusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file in the app's
 * private files. Started with startForegroundService, so every start goes to the foreground.
 * Broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.dravabex.rayvannymusic.extra.FILENAME";

    static final String ACTION_SAVED = "com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.dravabex.rayvannymusic.AudioCacheSaver.broadcast.ERROR";

    /**
     * Different from AudioCacheUpdater's id, so each service posts its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 5481001;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Called before super on every start, before the intent is queued for the worker, because
        // the system expects startForeground soon after startForegroundService.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification of the cache services. Uses the "audio_cache" channel that
     * AudioCacheService creates before it starts them.
     */
    static Notification buildNotification(final Context context) {
        // Built with the application context; setOnlyAlertOnce keeps repeated starts, which post
        // the same id again, from alerting each time.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        // Only checked before the write begins; a write already running completes.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without a registered map the run ends in ERROR and the file is not touched.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast(ACTION_ERROR, filename);
            return;
        }
        if (cancelled) {
            broadcast(ACTION_CANCELLED, filename);
            return;
        }
        try {
            // The map may keep changing during the write, since writeTo saves a snapshot taken at
            // its start.
            map.writeTo(getFileStreamPath(filename));
            broadcast(ACTION_SAVED, filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            broadcast(ACTION_ERROR, filename);
        }
    }

    private void broadcast(final String action, final String filename) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Receivers must list CATEGORY_DEFAULT in their filters to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
