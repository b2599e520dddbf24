/*
 * Runs a track-list screen with playback controls. Playback and the download cache are separate
 * bound services, and the playlist is loaded, expanded and saved by a playlist manager service.
 * Results come back as local broadcasts to the inner receivers and to the two service connections,
 * which keep the list, seek bar, title, buttons and mode icons in step. The playlist, audioService
 * and cacheService fields are the shared state that almost every method reads. The lifecycle order
 * matters: onCreate sets up views and the broadcast manager and starts the playlist load or build,
 * onStart binds the services and registers the receivers, and onStop undoes both.
 */
package com.dravabex.rayvannymusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the playlist adapter's
 * row-click and context-menu listener, so onClick, onItemClick, onCreateItemContextMenu and
 * onContextItemSelected all receive events from views built here.
 */
public class Audio548201 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * File name the playlist manager reads and writes. It is passed in the load, save and expand
     * intents, and in the load intent embedded in the download-and-play request, so all of them
     * refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio548201_playlist.json";
    /**
     * Name of the shared preferences file that getPrefs opens. Shuffle and repeat modes are stored
     * there under PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String ACTIVITY_PREFS = "com.dravabex.rayvannymusic.AudioActivity";

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether this
     * activity matches the "material" check.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    private static boolean enabled = true;

    /**
     * Receives the audio service's broadcasts for the five actions registered in onStart and turns
     * them into changes to the seek bar, times, title, play/pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless this screen's playlist is the one the service is
            // playing, so events about another playlist never touch these controls.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dravabex.rayvannymusic.extra.STATE");
                intent.getIntExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not the name of a
                // PlaybackState constant, so the service must send an exact constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing does a full refresh, which also sets the seek range and starts the
                    // once-a-second progress loop, then shows the pause button and ends any paused
                    // blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The seekBar field is cleared in onStop, so it is looked up again before
                        // it is reset to zero.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Only a real track title is cleared; if the title already shows the
                        // no-track placeholder it is left alone so the placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinker, which toggles the
                        // current-time text on each tick.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        // While preparing, the title shows the service's now-playing text and the
                        // pause button is shown early, so the user sees the pending track before
                        // audio starts.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Any state change can alter how rows render (playing, paused, stopped), so the
                // whole list is redrawn. recyclerView is set in onCreate and is assumed to be
                // present here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar's maximum, which
                // refreshPlaybackUi sets from the service's duration, so it can be applied
                // directly and also formatted as the elapsed time.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dravabex.rayvannymusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            else if ("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dravabex.rayvannymusic.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track placeholder. A real text is blanked
                // when the service is stopped and the title shows something other than the
                // placeholder; for example, a late "Song A" arriving after stop turns the title
                // into an empty string rather than showing the old track again.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dravabex.rayvannymusic.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE");
                // Error text replaces the title; a broadcast without a message leaves the title
                // unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the field and
     * is pushed to the service; a failed load triggers an expand; an expand error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceIsPlayingAdapterList;
            String action = intent.getAction();
            if ("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous list. It is also true when the service has no playlist
                // yet, meaning the service may take the new one.
                serviceIsPlayingAdapterList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The persisted modes are read before the swap and forced onto the loaded
                // playlist, so the user's current shuffle and repeat choices override whatever the
                // stored file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static holder rather than in the
                // intent, so the broadcast only signals that the holder is ready.
                Playlist loadedPlaylist = Audio548201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track aligned with the new
                    // list; the adapter is then pointed at the new instance and the icons redrawn
                    // from preferences.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded path saves here, so the forced modes are written back. The
                    // expand path does not save here because its request sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Runs even when syncServicePlaylist returned early, so a service that had no
                    // playlist, or had the old one, always ends up on the new instance with its
                    // error count reset.
                    if (serviceIsPlayingAdapterList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    // A fresh UI refresh stops nothing, so a paused service would otherwise show a
                    // steady time; the blinker is restarted to keep the paused look.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist (or one too old) means it must be built again from the track
                // resources.
                expandPlaylist();
            }
            else if ("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but after expansion the refresh spinner that
                // expandPlaylist showed is always hidden, whether or not a playlist came back.
                serviceIsPlayingAdapterList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceIsPlayingAdapterList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status arrives as an enum name; valueOf throws for an unknown name.
                // Only an expand error has visible effect, which is hiding the spinner; load and
                // save errors are ignored here.
                String playlistStatusName = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dravabex.rayvannymusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; cacheConnection sets it to the activity right after
         * creating the task. doInBackground reads the activity's fields through it.
         */
        Audio548201 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean useCache = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying is true only when the service is playing this very playlist;
                    // otherwise an empty item is used, so no row can match the player's track.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.url;
                            boolean playerTrack = audioItem.isSameTrack(serviceItem);
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(trackUri);
                                // An entry marked downloaded is unmarked when caching is turned
                                // off or its file has gone. For example, a deleted file for a
                                // downloaded track flips it to not cached and sets changed.
                                if (item.downloaded) {
                                    if (!(useCache && activity.cacheFileExists(item.path))) {
                                        activity.cacheService.setCached(trackUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.cacheFileExists(item.path)) {
                                        activity.cacheService.setCached(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // This is the copy fetched before the setCached and setStatus calls
                                // above.
                                CacheItem.CacheState cacheState = item.state;

                                // Queued entries are started only when automatic download is on,
                                // and only for cacheable, non-live tracks.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !playerTrack)) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's own track gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // continue leaves the entry untouched and does not mark a change.
                            if (isPlaying && playerTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(trackUri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flag and file presence are
                    // reconciled; entries that are already consistent are skipped with continue,
                    // so changed stays false for them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.url;
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(trackUri);
                                if (item.downloaded) {
                                    if (useCache && activity.cacheFileExists(item.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(trackUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.cacheFileExists(item.path)) {
                                        activity.cacheService.setCached(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed into an Object because the task is declared with raw types; onPostExecute
            // casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both set in onCreate and used without null checks in several places, so they must exist
     * before any receiver or click can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the playback connection is established and cleared in onDestroy; null until binding
     * completes, which is why most callers check it.
     */
    private AudioService audioService;
    /**
     * The list shown by the adapter. It is replaced by manager results, by the directly built list
     * in onCreate, and by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Set by cacheConnection; null until the cache service binds, in which case callers fall back
     * to starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    /**
     * Read from podcast preferences on every start.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * -1 marks "not chosen"; onCreate replaces it with the default accent color, whose name is
     * used in the fallback share text.
     */
    int accentColor = -1;
    /**
     * Starting values only; applyThemeColors in onCreate overwrites both before the icons are
     * drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Switches for the options-menu share action and for each context-menu entry;
     * onCreateItemContextMenu and onContextItemSelected both check them.
     */
    private boolean shareOptionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

    /**
     * serviceBound is set once the playback service connects; serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    /**
     * Flipped by each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * applies it once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; true for playlists that can be
     * expanded.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is open; saved across recreation and used in onCreate to
     * choose the playlist load's max age.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no-track string to
     * decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Created with the activity, on the main thread, so posted runnables run there; task callbacks
     * use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single reused toast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Inflated in onCreateDialog for the info dialog; onSaveInstanceState reads its scroll view's
     * offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, filled by showTrackInfo or the metadata callback and
     * rendered by onPrepareDialog; all are saved across recreation.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Rotation at creation time, read from the default display.
     */
    private int displayRotation = -1;

    /**
     * Item whose info is being fetched. It is parcelled across recreation and read by
     * onPrepareDialog for dialog 3 to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * volatile because a task callback writes it. It holds the URL of the last live stream whose
     * status query returned nothing, so that stream is not queried again.
     */
    volatile String lastFailedUrl;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Together with pendingRequestCode, remembers which row and action a permission flow is for
     * while dialogs, the settings screen or the permission prompt are shown; -1 in both means no
     * flow is pending.
     */
    private int pendingTrackIndex = -1;

    private int pendingRequestCode = -1;

    /**
     * Whether the track resources describe a playlist that needs expanding; decides between
     * loading through the manager and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent on a fresh start. It is played once both the
     * playlist and the service are ready, then reset to -1 so it plays only once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Each tick flips the current-time view's visibility, making the elapsed time blink while
     * paused; stopBlinking ends it with the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Preferences win: a stored name, or SEQUENTIAL when nothing is stored. The playlist, then the
     * service, then SEQUENTIAL are consulted only when prefs is null. valueOf throws if the stored
     * string is not a PlaylistMode constant name.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE or OFF, with the playlist, the service
     * and OFF as fallbacks only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Named file shared by the shuffle and repeat modes. It is separate from getPreferences,
     * which holds the scroll row and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, so refreshPlaylistView can scroll back to it, plus the
     * playlist's player state and current index, in this activity's own preferences. -1 (no row
     * fully visible) is saved as 0. commit writes synchronously, which matters because this runs
     * from onPause.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topIndex == -1) topIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", topIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void ensureStoragePermission(int requestCode, int index) {
        // The pair is stored first so the asynchronous paths (rationale dialog, permission prompt)
        // can still find which row and action they belong to.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int checkPerm = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPerm != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, the user first sees an explanation; OK asks
            // for the permission, Cancel or dismissal drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The answer comes back in onRequestPermissionsResult, which
                                // applies pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audio548201.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // Without a rationale the permission is requested at once; the answer arrives in
                // onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted, so the action runs now. Codes 1, 2 and 3 match the context-menu
            // groups for ringtone, notification and alarm; for example code 2 with index 5 sets
            // row 5 as the notification sound.
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not write system settings, which setting a sound needs. The pending
     * pair is stored, and OK opens the system screen for this package; onActivityResult with
     * request code 50 re-checks and continues with the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        String message;
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.dravabex.rayvannymusic"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons, so it must switch on which; dismissing with back or
     * outside goes to the cancel listener instead, and both paths must clear the pending pair.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes for up-navigation come from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Track info stores the row's item and opens progress dialog 3; onPrepareDialog
                // for that dialog then picks and starts the matching fetch task.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(listIndex);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Sound actions first need permission to write system settings and then
                    // storage permission; each step continues with the same request code and row
                    // index.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                case 4:
                    // Sharing sends plain text built from the row; when that text is empty, the
                    // listening-to string is filled with the accent color's name instead.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(listIndex);
                            if (shareItem != null) {
                                String sharedText = buildListeningText(shareItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-and-play hands the cache service a PendingIntent that later asks the
                // audio service to play this row of this playlist, plus a second PendingIntent
                // that can reload the saved playlist first. Each gets its own IdGenerator request
                // code so the two are not matched as one PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(listIndex);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist cachePlaylist = playlist;
                            String title = cacheItem.title;

                            Intent playIntent = new Intent("com.dravabex.rayvannymusic.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX", Audio548201_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dravabex.rayvannymusic.extra.TITLE", title);
                            }

                            Intent serviceIntent = Audio548201_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the request goes straight to it;
                                // otherwise the service is started with a DOWNLOAD intent carrying
                                // the URL, the autoplay flag and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(cacheItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", cacheItem.url);
                                    cacheIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Download only: the same two routes as above, but with no autoplay intent; live
                // and non-cacheable items fall through to the default return of true without
                // action.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(listIndex);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(downloadItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(listIndex);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause applies only when the row is the service's current track of this same
                // playlist; otherwise the click is consumed without effect. Auto-play is switched
                // off first so the service does not continue on its own.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                // Stop follows the same rule as pause: only for the current track of the playlist
                // the service is playing.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                // Restart on the playing track seeks to zero and clears its stored progress; on
                // any other track only the stored progress for its key is cleared, which needs the
                // cache service. The list is redrawn so progress shown in rows updates.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackKey(listIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(listIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deleting a download goes to the bound cache service, or else starts it with a
                // DELETE intent for the row's URL.
                case 19:
                    if (playlist != null) {
                        AudioItem removableItem = playlist.getItem(listIndex);
                        if (removableItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(removableItem.url);
                                return true;
                            }
                            Intent removeIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", removableItem.url);
                            startService(removeIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Before API level 23 there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The stored path is resolved through the cache service; false without the service or for a
     * null or empty path.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Views are looked up lazily and cached; onStop clears some of these fields, so the lookup
     * must stay here.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(value);
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(value);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is on and this playlist
     * is the service's, so another playlist playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlayback) {
        boolean showPause = isPlayback && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the icon and keeps its current drawable; SEQUENTIAL and any other mode
     * reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    int shuffleResId = R.drawable.ic_shuffle_black_24dp;
                    Resources res = getResources();
                    shuffleIndicator.setImageDrawable(res.getDrawable(shuffleResId));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleResId = R.drawable.ic_shuffle_black_24dp;
                    res = getResources();
                    shuffleIndicator.setImageDrawable(res.getDrawable(shuffleResId));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list (shuffling reorders it and redraws the rows) and to
     * the service's list, then updates the icon, stores the mode and shows the toast. The toast
     * parameter shadows the toast field; showToast uses the field.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        // This local shadows the field; this.playlist below still means the activity's list.
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            Playlist servicePlaylist = playlist;
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (this.playlist != null) {
                    // When the service holds the same instance it was already shuffled above, so
                    // hasSameOrder is true and it is not shuffled a second time; a separate list
                    // is shuffled only if its order differs.
                    boolean sameOrder = servicePlaylist.hasSameOrder(this.playlist);
                    needsShuffle = !sameOrder;
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Empty or null messages are ignored. The one toast is created on first use and then only its
     * text is changed, so rapid mode changes show the latest message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so later placeholder checks and the
     * saved state see the new text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; for example with lastFailedUrl
     * "u1", "u2" gives true and "u1" gives false.
     */
    private boolean isNewFailure(String viewUrl) {
        boolean show = false;
        if (viewUrl != null && !viewUrl.equals(lastFailedUrl)) {
            show = true;
        }
        return show;
    }

    /**
     * Publishes a playlist built from name, source, modes and id through the manager's static
     * holder, then asks the manager to expand the track resources into it and save the result. The
     * answer comes back as PLAYLIST_EXPANDED or an error broadcast, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548201_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio548201/playlist_990684_683406_548201";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio548201_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548201_track_files);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548201_track_titles);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548201_track_descriptions);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548201_track_types);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row saved by savePlaybackState and starts any auto-play, which needs both a playlist
     * and the bound service.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapterView = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio548201);
            recyclerView.setAdapter(adapterView);
        } else {
            PlaylistAdapter adapterView = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapterView != null) {
                adapterView.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so it never interrupts something playing. The request is cleared either
            // way, so it is tried only once.
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, row 0 is played only when an auto-play is pending;
                // otherwise the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the row current, gives the playlist to the service and sends a play intent for that
     * index. The item is taken from the adapter only to check that the row exists.
     */
    private void playTrackAt(int startIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(startIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(startIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", startIndex);
            startService(playIntent);
            // Cleared so the title view is looked up again on the next title change.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind; the UI
            // refresh then happens in onServiceConnected, so it is skipped here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The playlist must be placed in the manager's static holder before the service starts,
     * because the save request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.action.SAVE",
                null,
                this,
                Audio548201_PlaylistManager.class);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio548201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand;
     * maxAge limits how old the stored file may be.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.action.LOAD", null, this, Audio548201_PlaylistManager.class);
        loadIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called from the stream status callback. The task and pending item are cleared at once; the
     * dialog work is posted to the handler so it runs on the main thread. It closes the progress
     * dialog and opens info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String metadataText = "";
                    removeDialog(3);
                    // TrackResult.empty() is compared by identity, so only that shared instance
                    // counts as no info.
                    if (trackInfo != null && trackInfo != TrackResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A stream song title is appended after a blank line; for example item
                        // "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                        infoTitle = trackInfo.getSongTitle().length() > 0 ?
                                item.title + newline + newline + trackInfo.getSongTitle() :
                                item.title;
                        metadataText = getString(trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        metadataText += newline;
                        metadataText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        metadataText += newline;
                        metadataText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        metadataText += newline;
                        metadataText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        metadataText += newline;
                        metadataText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    // Artist, album and year come only from tag metadata, so they are cleared on
                    // this stream path and their dialog sections stay hidden.
                    infoShoutcast = metadataText;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Called for its check only; its result is not used here.
                    isNewFailure(item.url);
                }
            });
        }
    }

    // The three resets showTrackInfo does inline, for the track info helpers.
    static void finishTrackInfoRequest(Audio548201 o) {
        o.infoTask = null;
    }

    static void resetTrackInfoScroll(Audio548201 o) {
        o.trackInfoScrollY = 0;
    }

    static void clearPendingTrackItem(Audio548201 o) {
        o.pendingItem = null;
    }

    /**
     * Redraws all playback controls from the service. Without the service, or with another
     * playlist playing, everything goes back to placeholders. Otherwise, once prepared, the seek
     * range, times and title come from the service, and the progress loop starts while playing.
     */
    private void refreshPlaybackUi() {
        int progress;
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when no title is set or the
                    // placeholder is showing, so error and status messages already shown are kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String progressText = TimeFormat.format(progress);
                        setCurrentTimeText(progressText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress != -1) {
                        String durationText = TimeFormat.format(progress);
                        setTotalTimeText(durationText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while playing, so the seek
                        // bar advances once a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh. A user drag seeks the service
                // only while this playlist is active, but the time label follows the thumb in any
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progressValue);
                            }

                            String progressText = TimeFormat.format(progressValue);
                            setCurrentTimeText(progressText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Only acts once the time view has been found, and leaves it visible so a stop never leaves
     * the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the item
     * is not a live stream, and for ringtones that the device can make calls. It then starts the
     * ringtone service with the item, the playlist folder and the sound type; each failure shows
     * its own toast.
     */
    private void setRingtoneFromTrack(int which, int ringtoneType) {
        AudioItem audioItem = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    audioItem = playlist.getItem(which);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msgFormat = getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msgFormat, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony manager counts as having telephony; false only when the phone type is
     * NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean valid = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return valid;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value; the
     * callers here only pass those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int strResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strResId);
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist. Most controls and receivers use this to decide whether playback belongs to this
     * screen.
     */
    private boolean isPlaybackActive() {
        boolean isOurPlayback = false;
        if (audioService != null) {
            if (playlist != null) {
                isOurPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return isOurPlayback;
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Runs only when the service already has a playlist. If that list does not match
                // this screen's list and is not the same as the loaded one, the service is left
                // untouched.
                Playlist.sync();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the item is searched for in the loaded list, first as an item and
                    // then by URL; for example, if the playing track is at index 3 of the old list
                    // and 5 of the new one, the new list's current index becomes 5.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            currentTrack = loadedPlaylist.indexOf(activeItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUrl(activeItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) is never applied, so the loaded list keeps
                    // its own current index.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The loaded list takes the service's playback state so rows show the right play
                // status.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the share text: the title with whichever of album, artist and year exist,
     * comma-separated in parentheses, then the URL when it may be shared. For example title
     * "Intro", album "Live", artist "Band" gives "Intro (Live, Band)". Without a title the URL is
     * used alone, or an empty string. The result is wrapped in the listening-to string.
     */
    private String buildListeningText(AudioItem item) {
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.hasShareableUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            }
        } else {
            String url = item != null ? item.url : null;
            if (url != null && url.length() > 0) {
                title = item.url;
            } else {
                title = "";
            }
        }
        String message = getString(R.string.listening_to, title);
        return message;
    }

    /**
     * Returns "audio_event"; the callers here do not use the returned value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache and playback entries; their groups are the cases 11-19 of onContextItemSelected.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && CacheSettings.isEnabled()) {
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        RecyclerView.Adapter adapter;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With this playlist playing, previous and next are sent to the service. Otherwise
            // only the playlist's current index moves and the rows are redrawn, so nothing starts
            // playing.
            if (isPlaybackActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF, each with a toast.
            if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, redraws the icon, stores the mode in
     * preferences so getRepeatMode returns it, and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK has its own drawable; ALL_TRACKS shares the OFF drawable and differs only by the
     * active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    int repeatResId = R.drawable.ic_repeat_black_24dp;
                    Resources res = getResources();
                    repeatIndicator.setImageDrawable(res.getDrawable(repeatResId));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatResId = R.drawable.ic_repeat_one_black_24dp;
                    res = getResources();
                    repeatIndicator.setImageDrawable(res.getDrawable(repeatResId));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    res = getResources();
                    repeatIndicator.setImageDrawable(res.getDrawable(repeatResId));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    res = getResources();
                    repeatIndicator.setImageDrawable(res.getDrawable(repeatResId));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int itemId = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatModeMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolling to the current track requires this playlist to be the one playing and
                // a valid current index; otherwise a toast says there is none.
                if (isPlaybackActive() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // the same rows.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.share: {
                String message = "";

                // With a prepared service, the share text is taken from the service's now-playing
                // text plus the live item's URL when it may be shared. Otherwise it falls back to
                // the playlist's current item, and finally to the accent color's name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem liveItem = audioService.getCurrentItem();
                    if (liveItem != null && liveItem.hasShareableUrl()) {
                        String source = liveItem.url;
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += source;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildListeningText(currentItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistMode mode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistMode mode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }
            default:
                break;
        }

        if (consumed) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * If the refresh item is not there yet, the flag stays set and onCreateOptionsMenu shows the
     * spinner later; once shown, the flag is cleared.
     */
    private void showRefreshAction() {
        startProgressWhenActionReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        }
    }

    /**
     * Clears any pending request too, so a spinner is not shown later after the work has ended.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int detailColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(detailColor);
    }

    /**
     * With -1 the active color becomes the contrast color of the toolbar theme, if the theme
     * defines one. Shuffle and repeat use inactiveColor, which is the active color dimmed against
     * the theme color; the other controls use the active color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int defaultAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultAttrId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, defaultAttrId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries a START action and player type 0.
            Intent serviceIntent = new Intent("com.dravabex.rayvannymusic.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dravabex.rayvannymusic.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dravabex.rayvannymusic.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dravabex.rayvannymusic.Audio548201.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio548201_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio548201_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.matches(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548201_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548201_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            int targetId = -1;
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            controlStub.setInflatedId(targetId);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getDefault(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // The info dialog and a pending info fetch are restored; a pending item also counts as
            // fetching track info for the load decision below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // The auto-play extra is honoured only on a fresh launch, never after recreation, so a
            // rotation does not restart playback.
            this.autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; the result
        // broadcast fills the playlist. Only an expand shows the spinner.
        if (Audio548201_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548201_track_types,
                        R.array.Audio548201_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio548201_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548201_track_types,
                    R.array.Audio548201_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // The normal max age is 86400000 ms; when the info dialog is open or being
                // prepared, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Playlists that need no expanding are built directly from the four track resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio548201/playlist_990684_683406_548201";
                expander = expander.fromResources(this,
                        R.array.Audio548201_track_files,
                        R.array.Audio548201_track_titles,
                        R.array.Audio548201_track_descriptions,
                        R.array.Audio548201_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();

                refreshPlaylistView();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);
        // The default display's rotation is recorded at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 lets applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // item, so a late result is not shown.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String info = this.infoTitle;
                    if (info == null || info.length() <= 0) {
                        info = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(info);
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored in a posted runnable so it runs after layout
                            // has measured the text; the saved offset is only applied when a
                            // description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio548201.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, the fetch task is chosen from the pending item. With no pending item,
            // for example after a restore that saved none, the progress dialog is closed again.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get stream info from StreamStatusTask; other items get tag metadata.
                if (item.type.isLiveStream()) {
                    // A stream that failed before is not queried again.
                    if (isNewFailure(item.url)) {
                        this.pendingItem = item;
                        StreamStatusTask.Callback listener = new StreamStatusTask.Callback() {
                            @Override
                            public void onResult(TrackResult trackInfo) {
                                // An empty result records the URL, so the next request for it
                                // skips the query; a real result clears the record.
                                lastFailedUrl = (trackInfo == null || trackInfo == TrackResult.empty()) ? item.url : null;
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {}
                        };
                        StreamStatusTask task = new StreamStatusTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // A stream that already failed shows its basic info straight away without
                    // querying.
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }

                this.pendingItem = item;
                // Receives tag metadata for non-stream items, clears the fetch state, closes the
                // progress dialog and fills the info fields. A missing description falls back to
                // the item's own, and null metadata leaves artist, album and year empty.
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        pendingItem = null;
                        infoTask = null;
                        removeDialog(3);

                        infoTitle = item.title;
                        infoShoutcast = "";
                        if (metadata != null) {
                            infoArtist = metadata.artist;
                            infoAlbum = metadata.album;
                            infoYear = metadata.year;
                            infoDescription = metadata.description != null ? metadata.description : item.description;
                        } else {
                            infoArtist = "";
                            infoAlbum = "";
                            infoYear = "";
                            infoShoutcast = "";
                            infoDescription = item.description;
                        }
                        showingTrackInfo = true;
                        trackInfoScrollY = 0;
                        showDialog(2);
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoTask = task;

                    try {
                        String sourceFile = item.url;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Asset paths are joined with the playlist folder when one is set; for
                        // example folder "audio" and file "a.mp3" open "audio/a.mp3".
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + sourceFile : sourceFile;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their metadata read from
                // their URL.
                StreamMetadataTask task = new StreamMetadataTask(listener);
                infoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * On connect, the service is taken from the binder and the UI refreshed. If the service
     * already plays the same playlist, the activity adopts the service's instance so both edit one
     * list; if the service has no list or an empty one, it receives this one. A requested
     * auto-play then starts, and the mode icons are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file, merges in and deletes this
     * screen's own cache file, and then starts a CacheSyncTask to reconcile the rows with disk and
     * player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio548201_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio548201.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Advances the seek bar and elapsed time from the service's position and reposts itself every
     * 1000 ms while playing. It stops once the seek bar has been cleared by onStop or the service
     * has gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int progress = audioService.getPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String progressText = TimeFormat.format(progress);
                    setCurrentTimeText(progressText);
                } else {
                    // An unknown position (-1) is passed to the seek bar as is, and the label
                    // shows 0:00.
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
