/*
 * Drives one MediaPlayer through the states Stopped, Preparing, Playing and Paused. Every command
 * from onStartCommand ends in play, startTrack, pause or stop; startTrack prepares asynchronously,
 * and onPrepared, onCompletion and onError carry on from there. Each state change goes through
 * setState, which copies the state into the playlist, broadcasts it, runs the one-second position
 * ticks and updates the notification and foreground status. A PLAY for a playlist the service does
 * not hold is parked until a manager reports that playlist through the static hooks, which hand
 * over to the main thread.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it holds with MediaPlayer. Screens bind to it to share their playlist and
 * read its state, and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions with startService.
 * Changes are reported through local broadcasts; an ongoing notification is shown while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel as they stand, through name(), in STATE_CHANGED broadcasts.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.dravabex.rayvannymusic.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dravabex.rayvannymusic.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dravabex.rayvannymusic.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dravabex.rayvannymusic.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dravabex.rayvannymusic.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.dravabex.rayvannymusic.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dravabex.rayvannymusic.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dravabex.rayvannymusic.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.dravabex.rayvannymusic.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Period of the POSITION_CHANGED broadcasts while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running service, for the managers' hooks. Set in onCreate after handler, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /** Errors in a row; callers reset it with each command, a prepared track resets it too. */
    public int errorCount;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept from the last PLAY that carried it and echoed in state broadcasts and notification
     * actions.
     */
    private int playerType;

    private MediaPlayer player;
    /**
     * Guards position, duration and seek, which need a prepared player; cleared on each new track,
     * error and stop.
     */
    private boolean prepared;
    /**
     * Not cleared by stop, so getNowPlayingText still gives the last track's text after stopping.
     */
    private AudioItem currentItem;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    // A PLAY that waits until the manager has loaded its playlist.
    private String waitingPlaylistId;
    private int waitingIndex;
    private String waitingTitle;
    private BroadcastReceiver managerReceiver;

    /**
     * Reposts itself each second only while Playing; setState removes it before posting, so at
     * most one is pending.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called on a manager's worker thread after it loaded a playlist from its file.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        resumeWaitingPlay(loaded);
    }

    /**
     * Called on a manager's worker thread after an expand, with the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        resumeWaitingPlay(expanded);
    }

    /**
     * Completes a waiting PLAY on the main thread when the playlist is the one it waits for.
     */
    private static void resumeWaitingPlay(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null) {
            return;
        }
        // The waiting fields are only touched on the main thread, so the check runs in a posted
        // task rather than on the manager's thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Any other playlist is ignored, and a task that runs after stopWaiting finds no
                // id and does nothing.
                if (service.waitingPlaylistId != null && service.waitingPlaylistId.equals(newPlaylist.id)) {
                    int index = service.waitingIndex;
                    String title = service.waitingTitle;
                    // Index and title are read first because stopWaiting clears the title.
                    service.stopWaiting();
                    service.setPlaylist(newPlaylist);
                    service.play(index, title);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread, so tasks posted to it run there.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Build.VERSION_CODES.O on; low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so hooks arriving during teardown find no service.
        instance = null;
        stopWaiting();
        handler.removeCallbacks(positionUpdater);
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        if (player != null) {
            // The player is released only here; stop only resets it for reuse.
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when absent, which play treats as invalid and replaces with the current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The PLAY waits only when it names a playlist other than the one held and carries a
            // way to load it; otherwise it plays from what is held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, title,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            } else {
                stopWaiting();
                play(index, title);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // PREVIOUS and NEXT always start preparation again, even when the index does not
                // change.
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            } else {
                broadcastError(getString(R.string.error_no_playlist));
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                startTrack(playlist.getCurrentIndex());
            } else {
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist (null allowed) and gives it the service's state; playback goes on. With
     * auto-play set, the playlist's current track is started.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes the service's state; its repeat mode is left alone, and
            // getRepeatMode prefers it.
            playlist.playerState = state;
            if (autoPlay) {
                play(playlist.getCurrentIndex(), null);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes over the network rather than from assets or a file. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset()
                && currentItem.url != null && currentItem.url.startsWith("http");
    }

    /** True when the player holds a prepared track, so position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Milliseconds into the track, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Track length in milliseconds, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // Broadcast at once so listeners need not wait for the next tick.
            broadcastPosition();
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Title of the current track (its url when it has none), "" when there is no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Example: a track whose title is "" shows its url.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Also kept in the service, so the mode still applies while no playlist is held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null && playlist.playlistMode != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Plays track index (the current track when index is invalid, else the first). A title, when
     * given, picks the track of that title if the one at index has another. A paused current track
     * resumes; a playing or preparing one goes on.
     */
    private void play(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index 5 in a three-track playlist whose current index is 1 plays track 1;
            // with no valid current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Example: title "B" with index 0 titled "A" picks the first track titled "B"; if none has
        // that title, index 0 stays.
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem other = playlist.getItem(i);
                if (other != null && title.equals(other.title)) {
                    index = i;
                    item = other;
                    break;
                }
            }
        }
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Example: the notification's Play action carries no index, so play(-1, null) falls back
        // to the current track, finds it paused and resumes it. From Stopped the track is always
        // started again.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Makes index current and prepares its track asynchronously; onPrepared starts it.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        prepared = false;
        handler.removeCallbacks(positionUpdater);
        // setDataSource needs an idle player: a new player is idle, and reset returns a used one
        // to that state.
        if (player == null) {
            player = new MediaPlayer();
            // The partial wake lock keeps the CPU running while the player plays with the screen
            // off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Listeners hear of the new track before preparation starts.
        broadcast(new Intent("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.dravabex.rayvannymusic.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "rock" and url "a.mp3" open the asset "rock/a.mp3"; an empty
                // folder opens "a.mp3".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                // A track downloaded to the cache the screens share plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // Only the map registered for audio_cache.dat is consulted; a track not cached
                // there plays from its url as it stands.
                player.setDataSource(cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : item.url);
            }
            // Preparing is set before prepareAsync so the service is in the foreground while the
            // track prepares.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source takes the same path as a player error, which may
            // skip to the next track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // A track still preparing cannot pause; it is given up.
            stop();
        }
    }

    /** Stops playback, drops a waiting PLAY and stops the service once nothing is bound. */
    private void stop() {
        stopWaiting();
        prepared = false;
        if (player != null) {
            // reset keeps the player object for the next track.
            player.reset();
        }
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track that prepares ends the run of errors, so a later failure counts from 1 again.
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist advances by its modes: ONE_TRACK plays the track again,
     * ALL_TRACKS wraps, OFF stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // moveToNext returns false when no track follows, and the service then stops.
        if (playlist != null && moveToNext()) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Reports the error and skips to the next track, until every track of the playlist has failed
     * in a row or the end of the list is reached.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: three tracks that all fail with repeat ALL_TRACKS: counts 1 and 2 skip on,
        // count 3 is not below 3, so playback stops. With ONE_TRACK it stops at the first error
        // instead of trying the same track again.
        errorCount++;
        prepared = false;
        // reset returns the player to idle, ready for startTrack.
        mp.reset();
        broadcastError(getString(R.string.error_could_not_get_selected_item));
        if (playlist != null && errorCount < playlist.size() && getRepeatMode() != Playlist.RepeatMode.ONE_TRACK
                && moveToNext()) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it.
        return true;
    }

    /**
     * Moves the playlist on as after a finished track. Returns false when no track follows.
     */
    private boolean moveToNext() {
        // AUTOMATIC is the advance used after a finished or failed track, as opposed to the MANUAL
        // one that NEXT uses.
        playlist.next(Playlist.TrackAdvance.AUTOMATIC);
        return playlist.isValidIndex(playlist.getCurrentIndex());
    }

    /**
     * Keeps the PLAY waiting and sends the manager's load intent; onPlaylistLoaded or
     * onPlaylistExpanded with that playlist id completes it, the manager's NOT_LOADED or ERROR
     * broadcast drops it.
     */
    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        // Drops any earlier wait and unregisters its receiver, so at most one receiver is
        // registered.
        stopWaiting();
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        waitingTitle = title;
        // Without a prefix no failure broadcast is watched, and the wait lasts until the playlist
        // arrives or a stop, another PLAY or onDestroy clears it.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            // The manager's broadcasts must carry CATEGORY_DEFAULT, which every broadcast of this
            // service also adds.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopWaiting();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            // send does not wait for the load; the playlist arrives later through onPlaylistLoaded
            // or onPlaylistExpanded.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void stopWaiting() {
        // waitingIndex is left as it is; it is only read while waitingPlaylistId matches.
        waitingPlaylistId = null;
        waitingTitle = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Every call, even one that repeats the current state, is broadcast and refreshes the
        // notification.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED");
        intent.putExtra("com.dravabex.rayvannymusic.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // The tick is removed before posting, so switching to Playing never leaves two running.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        updateNotification();
    }

    /**
     * Foreground with an ongoing notification while playing or preparing; the notification stays,
     * dismissable, while paused and goes when stopped.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        // Preparing counts as playing here, so the service is in the foreground before onPrepared.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.control_previous),
                        actionIntent(ACTION_PREVIOUS));
        // The middle action toggles: Pause while playing or preparing, Play while paused.
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.control_pause),
                    actionIntent(ACTION_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.control_play),
                    actionIntent(ACTION_PLAY));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.control_next),
                actionIntent(ACTION_NEXT));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop),
                actionIntent(ACTION_STOP));
        if (playlist != null && playlist.id != null) {
            // The playlist id is the class name of the screen that owns it.
            Intent screen = new Intent().setClassName(this, playlist.id);
            screen.putExtra("fromNotification", true);
            // SINGLE_TOP hands the intent to an instance already at the top instead of creating
            // another.
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        Notification notification = builder.build();
        if (playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // stopForeground(false) leaves the notification posted, and notify then replaces it
            // with the paused version.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // All action intents use request code 0; their different actions keep the PendingIntents
        // apart.
        return PendingIntent.getService(this, 0, intent, 0);
    }

    private void broadcastPosition() {
        Intent intent = new Intent("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED");
        // -1 while no track is prepared.
        intent.putExtra("com.dravabex.rayvannymusic.extra.SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.dravabex.rayvannymusic.broadcast.ERROR");
        intent.putExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters for these broadcasts to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
