/*
 * Runs a music screen that lists one playlist, shows the player controls, and works with a bound
 * playback service and a bound download-cache service. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio548191_PlaylistManager, which reports back
 * through local broadcasts. The playback service's state, position and now-playing text arrive the
 * same way and drive the seek bar, time labels, title and play/pause buttons, but only while the
 * service plays this activity's playlist. Services are bound and receivers registered in onStart,
 * then released in onStop, and repeat and shuffle modes persist in a named preference file. A
 * context menu on each row sets sounds through a chain of permission steps, shares, downloads or
 * deletes cached copies, and shows track metadata fetched by background tasks.
 */
package com.dravabex.rayvannymusic;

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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control buttons and the adapter's row and
 * context-menu listener, so onClick, onItemClick and onCreateItemContextMenu all read and write
 * the same fields declared below.
 */
public class Audio548191 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Group ids for the play, pause, stop and restart entries of the row context menu;
     * onCreateItemContextMenu passes them to cm.add and onContextItemSelected switches on
     * getGroupId to find the action again.
     */
    private static final int CONTEXT_MENU_ID_PLAY = 14;
    private static final int CONTEXT_MENU_ID_PLAY_HTTPS_LINK = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_RELOAD = 18;

    /**
     * Ids for showDialog: 2 is the finished track-info dialog, 3 the progress dialog shown while
     * metadata is fetched. onCreateDialog builds each one and onPrepareDialog fills or starts it.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage-permission prompt. Each also selects the sound type in
     * checkPermissionAndSetSound and onRequestPermissionsResult, and is parked in
     * pendingRequestCode while a dialog or the settings screen is open.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM_SOUND = 3;
    /**
     * Activity request code for the system write-settings screen; onActivityResult matches it to
     * resume the parked sound request.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether this activity matches
     * the "material" check.
     */
    private static AndromoActivity.ThemeChecker navigationHelper =
            new AndromoActivity.ThemeChecker();
    /**
     * -1 means not yet set; onCreate fills it from AccentColors, and both share paths use its name
     * when no track text is available.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even while titleView is null and saved under
     * "StatusText". Receivers compare it with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;

    /**
     * Reconciles the cache service's record for each playlist row with the files on disk and, when
     * the player is bound, with live playback state, then redraws the list if any record changed.
     * The activity field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio548191 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set whenever a cache record is rewritten; onPostExecute redraws the list only when
            // it ends up true.
            boolean changed = false;

            // Without both a playlist and a cache service nothing is checked and the task returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Two loops follow: with a bound player the playback states PLAYING, STREAMING,
                // PAUSED and STOPPED are also maintained; without one only the downloaded marks
                // are reconciled.
                if (activity.service != null) {
                    // True only when the service is playing this activity's playlist. When false,
                    // the current-row step at the end is skipped for every row.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    AudioItem currentItem;
                    CacheItem.CacheState state;

                    // When the service plays some other playlist, isCurrent is false. The checks
                    // further down require isCurrent, so no row is treated as the current track,
                    // whatever isSameTrack returns for the placeholder item.
                    if (isCurrent) {
                        currentItem = activity.service.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int first;
                    int last = activity.playlist.size();
                    AudioItem item;
                    String location;
                    CacheItem cacheItem;
                    boolean isCurrentTrack;

                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // scan early; records already rewritten stay rewritten and onPostExecute is
                    // not called after a cancel.
                    for (first = 0; first < last && !isCancelled(); ++first) {
                        item = activity.playlist.getItem(first);

                        // Null rows are skipped; the location string is the key the cache service
                        // uses for every lookup below.
                        if (item != null) {
                            location = item.url;
                            isCurrentTrack = item.isSameTrack(currentItem);

                            // Only rows the cache service tracks get their record checked, while
                            // the current-row step further down runs for every row, tracked or
                            // not.
                            if (activity.cacheService.isTracked(location)) {
                                cacheItem = activity.cacheService.getCacheItem(location);

                                // An entry marked downloaded loses that mark when saving is
                                // switched off, when it has no file name, or when its file is no
                                // longer in the cache folder. Either way the row changes, so
                                // changed is set.
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || activity.cacheService == null ||
                                            cacheItem.path == null || cacheItem.path.length() <= 0 ||
                                            !(new File(activity.cacheService.getCachePath(cacheItem.path)))
                                                    .exists()) {
                                        activity.cacheService.setCached(location, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Here the record is not marked downloaded but its state says
                                    // DOWNLOADED, and it is settled either way. Example: saving
                                    // on, file name present and the file exists, so
                                    // setCached(location, true); otherwise the state drops to
                                    // NONE.
                                    if (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            (new File(activity.cacheService.getCachePath(cacheItem.path)))
                                                    .exists()) {
                                        activity.cacheService.setCached(location, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the cacheItem fetched before the updates
                                // above.
                                state = cacheItem.state;

                                // With auto download on, a QUEUED row starts downloading, except
                                // for rows that can't be cached and live streams, which stay
                                // queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track becomes STOPPED. Example: row 2
                                    // was PLAYING, the service moved on to row 3, so row 2 is set
                                    // to STOPPED and the list will be redrawn.
                                    if (!isCurrent || !isCurrentTrack) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while the
                            // service plays, depending on isStreaming, and PAUSED while it is
                            // paused; in other service states its record is left as it is.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                location, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                                location, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, no playback state is touched. The continue statements
                    // below skip rows that need no change, so changed is set only when
                    // an entry was rewritten.
                    AudioItem item;
                    String location;
                    CacheItem cacheItem;

                    int first = 0;
                    int last = activity.playlist.size();

                    // Same downloaded-mark reconciliation as the first loop, without any
                    // playback-state updates, since there is no service to ask.
                    for (; first < last && !isCancelled(); ++first) {
                        item = activity.playlist.getItem(first);

                        if (item != null) {
                            location = item.url;

                            if (activity.cacheService.isTracked(location)) {
                                cacheItem = activity.cacheService.getCacheItem(location);

                                // A downloaded record with saving on and its file still present
                                // needs no change, so continue skips it without setting changed.
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || activity.cacheService == null ||
                                            cacheItem.path == null || cacheItem.path.length() <= 0 ||
                                            !(new File(activity.cacheService.getCachePath(cacheItem.path)))
                                                    .exists()) {
                                        activity.cacheService.setCached(location, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            (new File(activity.cacheService.getCachePath(cacheItem.path)))
                                                    .exists()) {
                                        activity.cacheService.setCached(location, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                // Reached only after setCached or setStatus ran above.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result crosses from the background thread to onPostExecute, which AsyncTask runs
            // on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;

            // Skipped after a cancel and when nothing changed, so an unchanged cache costs no list
            // redraw.
            if (!isCancelled() && changed.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancelling needs no cleanup here; onStop drops the task reference itself.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Created and started by cacheConnection each time the cache service connects; cancelled and
     * cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles load, expand, save and error results from Audio548191_PlaylistManager. It is
     * registered in onStart and unregistered in onStop, so results sent while the activity is
     * stopped are not seen here; onRestart asks again instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A saved playlist file was read: the manager's current playlist replaces this one,
            // takes the user's repeat and shuffle modes, is handed to the service, shown, and
            // saved back.
            if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist: true when the service has no playlist or plays this one. It can only
                // become true with a bound service, so service.setPlaylist below never runs
                // without one.
                boolean wasPlaying = false;

                if (service != null) {
                    wasPlaying = service.getPlaylist() == null
                            || service.getPlaylist().isSamePlaylist(playlist);
                }

                // Read from preferences before the swap, so the stored user choice overrides
                // whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist p = Audio548191_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the screen showing the old list.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sets the manager's current playlist to this one and starts a SAVE to
                    // Audio548191_playlist.json, so the new modes are written back.
                    savePlaylist();

                    // attachPlaylistToService returns early when the service plays a different
                    // playlist; this step hands the list over regardless whenever the service was
                    // idle or on this playlist.
                    if (wasPlaying) {
                        service.setPlaylist(playlist);
                        service.errorCount = 0;
                    }

                    refreshPlayerUi();

                    // refreshPlayerUi does not start the blink, so it is restarted here when the
                    // newly loaded list is the one the service has paused.
                    if (service != null && isPlayingPlaylist() &&
                            service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: expandPlaylist rebuilds the list from the resource arrays,
                // and its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as for a loaded list, without an extra save because expandPlaylist
                // already asked the manager to save after expanding. The refresh spinner stops
                // even when no playlist came back.
                boolean wasPlaying = false;

                if (service != null) {
                    wasPlaying = service.getPlaylist() == null
                            || service.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist p = Audio548191_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        service.setPlaylist(playlist);
                        service.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusStr = intent.getStringExtra(
                        "com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        // Only an expand failure needs the spinner stopped; load and save errors
                        // leave the screen unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Mirrors playback-service broadcasts onto the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so playback of another list never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change sets the controls for the new state, and the list is then redrawn so
            // row indicators follow the service.
            if ("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dravabex.rayvannymusic.extra.STATE");
                intent.getIntExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or names no playback state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A paused track is signalled by the blinking current time;
                    // stopBlinking stops the blinking in the other states.
                    case Paused:
                        // Paused shows the play button and starts the blinking of the current
                        // time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // A new track is starting: the title is taken from the service and the
                    // position resets to 0 and 0:00.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlayerUi reads duration and position from the prepared player and
                        // starts the once-a-second progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        // onStop clears the cached seekBar, so it may need looking up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real track title is blanked on stop; the no_track placeholder is left
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The redraw runs for every STATE_CHANGED value, including those the switch
                // ignores.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the current-time label together; a missing
                // extra counts as position 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dravabex.rayvannymusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. While the service is stopped, a real
                // title on screen is replaced by an empty one, matching the Stopped case above.
                String npText = intent.getStringExtra("com.dravabex.rayvannymusic.extra.NOW_PLAYING_TEXT");

                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (service != null) {
                    if (service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            npText = "";
                        }
                    }
                }

                setTrackTitle(npText);
            }
            else if ("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dravabex.rayvannymusic.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.dravabex.rayvannymusic.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered for SetRingtoneService's success and error broadcasts while the activity is
     * started.
     */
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

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as dialog
     * removal, toasts and the track-info dialog, run there even when posted from a task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Local in-process broadcasts: receivers registered through it only get intents sent through
     * the same manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list on screen and, once handed over, the object the service plays. The
     * PlaylistManagerReceiver and playerConnection can replace it with another instance, so code
     * must not hold on to an old reference.
     */
    private Playlist playlist;

    /**
     * Views and values for the track-info dialog. showTrackInfo fills the info strings,
     * onPrepareDialog displays them, and onSaveInstanceState keeps them across recreation;
     * showingInfo is cleared when the dialog is dismissed or cancelled.
     */
    private View infoView;
    boolean showingInfo;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose metadata is being fetched. Non-null means a fetch is pending; it is saved so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Location of a stream whose status request failed with code -1 or -3. Volatile so a write
     * from any thread is seen by the next isNewHtml read.
     */
    volatile String lastFailedUrl;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, null until the menu is built or when needRefresh is
     * false; the refresh spinner is attached to it.
     */
    private MenuItem refreshItem;
    /**
     * True for expandable playlists; keeps the refresh action in the options menu and is saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private static boolean ready = true;

    /**
     * Sound request parked across the write-settings screen, the rationale dialog and the
     * permission prompt; -1 means none. Each end of the chain, success, refusal or cancel, resets
     * both values to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean configChanging;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Control colors; applyColorTheme replaces both before any control is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each flag gates one context-menu entry or, for shareMenuEnabled, the share action in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist comes from Audio548191_PlaylistManager rather than straight from
     * resources; checked in onRestart and onStop to decide on reloading and saving.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent, -1 for none. playerConnection or refreshList plays it
     * once and resets it, whichever runs with both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Blink phase: each tick shows the current time when true and hides it when false, then flips
     * the flag.
     */
    private boolean blinkOn = false;
    /**
     * Started while the service is paused on this playlist; stopBlinking stops it and leaves the
     * time visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later while the service is playing; the chain ends when playback stops. A position of -1 is
     * shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int progress;

                    progress = service.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Below API level M no runtime grant is needed to write system settings, so true is returned;
     * from M on the user's grant is checked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio, so ringtone entries are withheld; a
     * missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }

        return hasPhoneService;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts; for example "Song (Artist,
     * 1999)" when there is no album. Without a title, the location alone is used, and a null item
     * gives empty text. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty for a null item, so the result is listening_to wrapped around empty text.
        String npText = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String nameDisplay = title;

                if (hasAlbum || hasArtist || hasYear) {
                    nameDisplay += " (";

                    if (hasAlbum) {
                        nameDisplay += album;
                        if (hasArtist) {
                            nameDisplay += ", " + artist;
                        }
                        if (hasYear) {
                            nameDisplay += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nameDisplay += artist;
                        if (hasYear) {
                            nameDisplay += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nameDisplay += year;
                    }

                    nameDisplay += ")";
                }

                npText = nameDisplay;

                // A shareable location is appended after a space, as in "Song (Artist)" followed
                // by a space and the url. When the title is empty, the location is used whatever
                // hasShareableUrl says.
                if (item.hasShareableUrl()) {
                    if (npText.length() > 0) {
                        npText += " ";
                    }
                    npText += item.url;
                }
            }
            else {
                if (item.url != null && item.url.length() > 0) {
                    npText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, npText);
    }

    /**
     * -1 means no text color was supplied: the primary color is taken from the toolbar theme and
     * stays unchanged if that theme attribute is unset.
     */
    private void applyColorTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = toolbarTextColor;
        }

        secondaryColor = primaryColor;

        // The secondary color, used for inactive shuffle and repeat indicators, is derived from
        // the primary one; without a toolbar theme both stay equal.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
                    themeResId), primaryColor);
        }

        // Play, pause, previous, next and both time labels get the primary color; only the two
        // indicators get the secondary one, and updateShuffleIndicator and updateRepeatIndicator
        // recolor those by mode.
        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Brings the control bar in line with the service. With no service, or a service on another
     * playlist, everything resets to 0:00 and no_track; otherwise duration, position and title
     * come from a prepared player and the progress loop starts.
     */
    private void refreshPlayerUi() {
        // Looked up on each call because onStop clears the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            int progress = 0;

            // Before the player is prepared there is no duration or position, so only the progress
            // is reset.
            if (service.isPrepared()) {
                seekBar.setMax(service.getDuration());

                // The service's title replaces the screen title only when none is shown yet, so an
                // error or status text set by a receiver stays.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(service.getNowPlayingText());
                }

                progress = service.getPosition();

                String timeStr = "0:00";

                // -1 means the service has no position; the bar and label fall back to 0 and 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText(timeStr);
                }

                int totalTime = service.getDuration();
                timeStr = (totalTime != -1)
                        ? TimeFormat.format(totalTime) : "0:00";
                setTotalTimeText(timeStr);

                // The once-a-second progress loop starts only while playing, so a paused track
                // leaves the bar still.
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(progress);
            }

            // The listener is installed on each call. Only user drags seek, and only when this
            // playlist is the service's; the time label follows any user drag while a service
            // exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (service != null) {
                            if (isPlayingPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Sets play or pause visibility from the service's current playing state.
            updatePlayPauseButtons(service.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences together with the playlist's player state and current index; refreshList scrolls
     * back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                ed.commit();
            }
        }
    }

    /**
     * Named preference file holding the repeat and shuffle modes, separate from the getPreferences
     * file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gate used throughout: true only when a service is bound and isSamePlaylist says its playlist
     * is the one on screen.
     */
    private boolean isPlayingPlaylist() {
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    private CacheSession cacheSession;
    /**
     * On connect the cache service switches to audio_cache.dat and merges in, then deletes,
     * Audio548191_cache.dat before the sync task reads any record. A new CacheSyncTask starts on
     * every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio548191_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548191.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and session are cleared; cacheService keeps its reference to the
            // disconnected service.
            cacheBound = false;
            cacheSession = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * When the player connects, the controls are refreshed, the service and this activity agree on
     * one playlist object, and a pending autoplay request is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // refreshPlayerUi does not start the blink, so a service already paused on this
            // playlist restarts it here.
            if (service != null && isPlayingPlaylist() &&
                    service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();

                // An empty service adopts this playlist without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.errorCount = 0;
                    service.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already plays the same playlist, so this activity adopts the
                    // service's object and the adapter shows it; both then share one current
                    // index.
                    playlist = servicePlaylist;
                    service.errorCount = 0;
                    service.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index from the launching intent wins over autoPlayFirst; both are cleared so
                // the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(Audio548191.this.getShuffleMode());
            updateRepeatIndicator(Audio548191.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // service keeps its reference after a disconnect; serviceBound false lets playTrack
            // bind again.
            serviceBound = false;
        }
    };

    private AudioService service;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice before the connection
     * arrives; onStop clears it along with the unbind.
     */
    private boolean bindRequested;

    /**
     * The view is cached after the first successful lookup; a layout without time_current makes
     * this a no-op.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * At most one of play and pause is visible: pause only while playing this activity's playlist,
     * play otherwise, even while another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until setCurrentTimeText has cached currentTimeView; otherwise stops the timer
     * and makes the time visible again, since a blink may have hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * null is never new. lastFailedUrl comes from the saved instance state.
     */
    private boolean isNewHtml(String html) {
        // Example: after a failure on location u, isNewHtml(u) is false, so the info dialog shows
        // empty metadata without a new request; any other location is new.
        return html != null && !html.equals(lastFailedUrl);
    }

    /**
     * Parks the sound request, then asks the user to open the system write-settings screen for
     * this package. onActivityResult resumes from the parked values; declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens this app's own entry on the write-settings
                        // screen.
                        intent.setData(Uri.parse("package:com.dravabex.rayvannymusic"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the sound chain. With storage write permission already granted the sound is
     * set at once; otherwise the permission is requested, after a rationale dialog when the
     * platform asks for one, and onRequestPermissionsResult finishes with the parked track index.
     */
    private void checkPermissionAndSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the parked code, which comes back to
                                // onRequestPermissionsResult to pick the sound type.
                                ActivityCompat.requestPermissions(Audio548191.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale needed, so the system prompt is shown directly; the parked values
                // stay set for the result callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The request code picks the sound type; an unknown code sets nothing.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request finished here, so nothing stays parked.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and phone
     * service for the ringtone type; the first failure shows a toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String text = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            // A null item covers both an invalid index and a missing row.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else{
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for the failure toasts; only the three RingtoneManager types used here
     * are accepted, any other throws.
     */
    private String getTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * One Toast instance is reused, so each message updates the same toast; null or empty messages
     * are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the primary color, SEQUENTIAL with the secondary one; the icon
     * itself stays the shuffle drawable.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color = secondaryColor;

            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS and OFF the plain repeat icon; the two
     * active modes use the primary color and OFF the secondary one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Replaced by the filter set at the end of the method, so the final tint is
                    // primaryColor.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state and receiver checks see
     * the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Back from the write-settings screen: with the grant given, the parked request continues to
     * the storage-permission step; otherwise it is dropped. Example: ringtone for row 4 parked as
     * (1, 4), grant given, so checkPermissionAndSetSound(1, 4) runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // -1 in either value means the request was already cleared.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            // Play starts the whole playlist at its current index through startPlaylist.
            if (itemId == R.id.play) {
                startPlaylist();
            }
            else if (itemId == R.id.pause) {
                // Pause and stop go to the service as intents whatever playlist it is playing.
                if (service != null) {
                    startService(
                            new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            }
            else if (itemId == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
            else if (itemId == R.id.prev) {
                // With the service on this playlist it changes track itself; otherwise only the
                // local selection moves and the list redraws, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.indicator_shuffle) {
                // Toggles between the two modes and confirms with a toast.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (itemId == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved fields, reads the autoplay
     * extra, then builds the playlist or asks the manager for it. The color theme comes last so
     * all inflated controls get tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548191_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list layout and adapter are set here; refreshList creates the adapter once a
        // playlist exists.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean fetchingTrackInfo = false;

        // Restores the info dialog state, the last failed stream, the title and the menu flags
        // written by onSaveInstanceState; a saved pendingItem marks a fetch that was under way.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The autoplay extra counts only on a fresh start; after recreation it is ignored, so
            // a rotation does not play it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle the playlist is set up now; otherwise the running load or
        // expand reports back through PlaylistManagerReceiver.
        if (!Audio548191_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track type and file arrays whether the manager must
            // build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548191_track_types,
                    R.array.Audio548191_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = 0;

                // The load allows a saved file up to 86400000 ms (24 hours) old, but passes 0
                // while the info dialog is showing or its metadata is being fetched.
                if (showingInfo || fetchingTrackInfo) {
                    maxAge = 0;
                }
                else {
                    maxAge = 86400000L;
                }

                loadPlaylistFile(maxAge);
            }
            else {
                // A non-expandable list is built straight from the four resource arrays and shown
                // at once, with the activity class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio548191/playlist_990684_683406_548191";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Audio548191_track_files,
                        R.array.Audio548191_track_titles,
                        R.array.Audio548191_track_descriptions,
                        R.array.Audio548191_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548191_track_types,
                        R.array.Audio548191_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the spinner for an expand already running in the manager.
            if (Audio548191_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColorTheme(-1);
    }

    /**
     * With showDialog, each dialog is built once per id here, and onPrepareDialog fills or starts
     * it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog result = null;

        switch (dialog) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in infoView so onPrepareDialog and onSaveInstanceState can reach its text
                // and scroll views.
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task with interruption and removes
                // the dialog, so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progress;
                break;

            default:
                result = super.onCreateDialog(dialog);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater factory = getMenuInflater();

        factory.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon when enabled, removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable lists; a spinner requested before the menu
        // existed starts now that refreshItem is set.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(factory, menu, false);
    }

    /**
     * The item id carries the row index that onCreateItemContextMenu passed to cm.add, and the
     * group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        final int itemId = item.getItemId();

        // -1 is no row index, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound: with write-settings
            // access the flow goes straight to the storage-permission step, otherwise asks for
            // access first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE,
                                itemId);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE,
                                itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(
                                MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(
                                MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM_SOUND, itemId);
                    }
                }
                break;

            // Share builds a plain-text intent from the row's now-playing text; a missing playlist
            // or row shows a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String npText = buildNowPlayingText(audioItem);
                            if (npText.length() == 0) {
                                npText = getString(R.string.listening_to,
                                        AccentColors.getName(this, accentColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    npText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Track info parks the item in pendingItem and shows the progress dialog;
            // onPrepareDialog starts the matching fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
            {
                // download the track and start playing it once it is available
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play intent goes inside a PendingIntent that the cache service
                        // receives with the download request; a fresh IdGenerator request code
                        // keeps it distinct from other pending play intents.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlistCopy = playlist;
                        final String title = audioItem.title;

                        final Intent intent =
                                new Intent("com.dravabex.rayvannymusic.audio.action.PLAY", null, this,
                                        AudioService.class);
                        intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null) {
                            intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }

                        intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548191_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dravabex.rayvannymusic.extra.TITLE", title);
                        }

                        // A second PendingIntent wraps the manager's load intent for
                        // Audio548191_playlist.json and travels with the play intent under
                        // PLAYLIST_LOAD_INTENT.
                        Intent listIntent =
                                Audio548191_PlaylistManager.createLoadIntent(this, "Audio548191_playlist.json");
                        intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        listIntent, 0));

                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode,
                                        intent, 0);

                        // A bound cache service queues the download directly; otherwise the same
                        // request goes to it as a DOWNLOAD intent with AUTOPLAY true.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url,
                                        false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: the same two paths, with AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Both play groups play the row and fire the analytics getters like a row tap.
            case CONTEXT_MENU_ID_PLAY:
            case CONTEXT_MENU_ID_PLAY_HTTPS_LINK:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the service's current track on this
            // playlist; other rows are ignored.
            case CONTEXT_MENU_ID_PAUSE:
                if (service != null && playlist != null &&
                        playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    service.errorCount = 0;
                    service.setAutoPlay(false);
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_ID_STOP:
                if (service != null && playlist != null &&
                        playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    service.errorCount = 0;
                    service.setAutoPlay(false);
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;

            // Restart: on the current row the service seeks to 0 and the row's saved progress is
            // zeroed; on other rows only the saved progress is zeroed, which needs the cache
            // service. The list redraws when either reset happened.
            case CONTEXT_MENU_ID_RELOAD:
            {
                boolean resetDone = false;

                if (service != null && playlist != null) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        service.errorCount = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        resetDone = true;

                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getTrackKey(itemId), 0);
                        }
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getTrackKey(itemId), 0);
                            resetDone = true;
                        }
                    }

                    if (resetDone) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, directly or through a DELETE intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dravabex.rayvannymusic.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                consumed = super.onContextItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * Builds the per-row menu. Every entry carries the row index as its item id and the action as
     * its group id; invalid indices get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu cm, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                cm.setHeaderTitle(audioItem.title);
                cm.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                cm.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                cm.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                cm.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                cm.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                cm.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Download entries appear only for cacheable, non-live items while caching is enabled.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()
                    && CacheSettings.isEnabled()) {
                cm.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                cm.add(12, index, 0, R.string.audio_context_menu_download);
                cm.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                cm.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }

            // Play, pause, stop and restart are always added; onContextItemSelected decides
            // whether they apply to this row.
            cm.add(CONTEXT_MENU_ID_PLAY, index, 0, R.string.audio_context_menu_play);
            cm.add(CONTEXT_MENU_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
            cm.add(CONTEXT_MENU_ID_STOP, index, 0, R.string.audio_context_menu_stop);
            cm.add(CONTEXT_MENU_ID_RELOAD, index, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Loads the banner again into the content ad layout when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels a running metadata task, stops the blinker and drops the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingItem = null;
        blinkTimer.stop();
        service = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;

        int i = item.getItemId();
        // Repeat items need a playlist; without one they fall through to the base class.
        if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
        }
        else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
        }
        else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
        }
        else if (i == R.id.shuffle_mode_on) {
            // Shuffle items leave consumed false, so the base class also receives them.
            playlistMode = Playlist.PlaylistMode.SHUFFLE;
            setShuffleMode(playlistMode, null);
        }
        else if (i == R.id.shuffle_mode_off) {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            setShuffleMode(playlistMode, null);
        }
        else if (i == R.id.refresh) {
            // Refresh stores the list position, then asks the manager to expand the playlist again
            // from the resources.
            savePlaybackState();
            expandPlaylist();
            consumed = true;
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (i == R.id.share) {
            String npText = "";

            // Share text comes from the service when it has a prepared track, otherwise from the
            // playlist's current item; with neither, listening_to with the accent color's name is
            // used.
            if (service != null && service.isPrepared()) {
                final String title = service.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    npText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = service.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (npText.length() > 0) {
                        npText += " ";
                    }
                    npText += audioItem.url;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    npText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (npText.length() == 0) {
                npText = getString(R.string.listening_to,
                        AccentColors.getName(this, accentColor));
            }

            Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    npText);
            startActivity(shareIntent);

            consumed = true;
        }
        else if (i == R.id.goto_current_track) {
            // Scrolls to the service's current track only when the service plays this playlist and
            // that index is valid.
            if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            consumed = true;
        }
        else if (i == R.id.stop) {
            // Stop goes to the service as an intent whatever playlist it plays.
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
            consumed = true;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshList can scroll back on return.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills the info dialog from the saved fields, or starts the metadata fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog alertDialog) {
        super.onPrepareDialog(dialog, alertDialog);

        switch (dialog) {
            case DIALOG_ID_TRACK_INFO:
                // Each metadata field shows its heading, line and text only when non-empty; an
                // empty field hides all three.
                if (showingInfo && infoView != null) {
                    TextView title = (TextView) infoView.findViewById(R.id.title_text);

                    if (title != null) {
                        // A missing title shows the track_has_no_title string.
                        title.setText(infoTitle != null && infoTitle.length() > 0
                                ? infoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = infoView.findViewById(R.id.artist_heading);
                    final View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(infoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = infoView.findViewById(R.id.album_heading);
                    final View albumLine = infoView.findViewById(R.id.album_line);
                    TextView album = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(infoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = infoView.findViewById(R.id.year_heading);
                    final View yearLine = infoView.findViewById(R.id.year_line);
                    TextView year = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(infoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(infoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    final View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView description = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(infoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout; infoScrollY is restored
                            // in onCreate and reset to 0 for fresh results.
                            final ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // A stream whose location equals lastFailedUrl is shown with empty metadata and no request.
            // Other streams use StreamStatusTask. Files use AssetMetadataTask for assets and
            // StreamMetadataTask otherwise. currentInfoTask is set before execute so a cancel of the
            // progress dialog can reach the task.
            case DIALOG_ID_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    final boolean urlFile = audioItem.type.isLiveStream();

                    if (urlFile) {
                        if (!isNewHtml(audioItem.url)) {
                            TrackResult metadata = TrackResult.empty();
                            showTrackInfo(audioItem, metadata);
                        } else {
                            // pendingItem is set again for the task; the result callback clears it
                            // along with currentInfoTask.
                            pendingItem = audioItem;
                            StreamStatusTask.Callback callback = new StreamStatusTask.Callback() {
                                @Override
                                public void onResult(TrackResult result) {
                                    pendingItem = null;
                                    currentInfoTask = null;
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -1 and -3 mark the location as failed, so later
                                    // requests for it skip the network; onError itself leaves the
                                    // progress dialog in place.
                                    if (code == -1 || code == -3) {
                                        lastFailedUrl = url;
                                    }
                                }
                            };

                            StreamStatusTask task = new StreamStatusTask(callback);
                            currentInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    } else {
                        pendingItem = audioItem;
                        // One callback serves both file tasks, asset and stream.
                        InfoCallback callback = new Audio548191TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentInfoTask = task;

                            try {
                                // pathName starts as the item's location and becomes relative to
                                // the asset root.
                                String pathName = audioItem.url;

                                // An asset path is prefixed with the playlist folder unless the
                                // folder is empty or the playlist is still loading.
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    pathName = playlist.folder + "/" + pathName;
                                }

                                // openFd works only for assets stored uncompressed; any
                                // IOException clears the fetch state and reports the failure by
                                // toast.
                                AssetFileDescriptor localFd = getAssets().openFd(pathName);
                                task.execute(new AssetFileDescriptor[]{localFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingItem = null;

                                // Posting defers the dialog removal until onPrepareDialog has
                                // returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            String msg = getString(
                                                    R.string.metadata_unable_to_read_local_file,
                                                    audioItem.url);
                                            Toast.makeText(Audio548191.this, msg,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            currentInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else {
                    // No pending item: the progress dialog is removed and a metadata_null_audio
                    // toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                String msg = getString(R.string.metadata_null_audio);
                                Toast.makeText(Audio548191.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.PlaylistMode playlistMode = getShuffleMode();
                int itemId = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode the switch doesn't name checks the off entry.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Last step of the sound chain: with the first result granted, the parked track is set as the
     * requested type. Both parked values are cleared whatever the outcome, including codes handed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE:
            {
                // An empty grantResults array, as when the request is interrupted, counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state an expandable list is refreshed: an expanded list is
     * expanded again, a saved one reloaded if at most 86400000 ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio548191_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistFile(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending item is saved; onCreate treats its presence as a fetch in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Written even when null, so a recreated activity forgets no failed stream.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingInfo);

        // The scroll position is read from the live dialog only while it shows; otherwise nothing
        // is saved and onCreate falls back to 0.
        if (showingInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together once; the player's START intent also carries
        // PLAYER_TYPE 0. cacheBound, not bindRequested, guards the cache unbind in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent =
                    new Intent("com.dravabex.rayvannymusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has cleared it, so no receiver is
        // registered twice.
        if (audioReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED");
            iFilter.addAction("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dravabex.rayvannymusic.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.dravabex.rayvannymusic.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Refreshes with whatever service is bound; before the connection arrives this shows the
        // no_track state.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the sync
     * task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio548191_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption stops the sync scan at its next row check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested counts too, so a bind still waiting for its connection is also undone.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next setTrackTitle and refreshPlayerUi look the views up again in the
        // current layout.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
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
        return navigationHelper.matches(this, "material");
    }

    /**
     * Class names from the activity_000_classes array, returned to the base class as possible
     * parents.
     */
    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * colorPrimary -1 keeps the control bar's current background; the text color, -1 or not, is
     * passed on to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int toolbarTextColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(toolbarTextColor);
    }

    // Hands the freshly loaded playlist to the running service, keeping the service's current track.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();

            // Without a service playlist, newPlaylist is simply handed over below.
            if (servicePlaylist != null) {
                Playlist.sync();

                // Both callers assign playlist before calling, so playlist and newPlaylist are the
                // same object here. A service playlist that matches it keeps its index; a
                // different playlist altogether makes the method return without handing anything
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if the item there is the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item, then by its url. Example: index 3 holds another track, the current
                    // item sits at 5, so 5 is chosen.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves newPlaylist's own index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes the service's playback state, which savePlaybackState later
                // stores as playerState.
                newPlaylist.playerState = service.getPlaybackState();
            }

            service.setPlaylist(newPlaylist);
            service.errorCount = 0;
        }
    }

    /**
     * Sets a playlist built without track arrays, with the usual name, modes and id, as the
     * manager's current one, then asks the manager to expand from the four resource arrays and
     * save to Audio548191_playlist.json. PLAYLIST_EXPANDED or an ERROR broadcast follows.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio548191_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio548191/playlist_990684_683406_548191";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio548191_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548191_track_files);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548191_track_titles);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548191_track_descriptions);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548191_track_types);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME",
                "Audio548191_playlist.json");
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Audio548191_playlist.json, passing ageMillisecs as the maximum age;
     * the reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long ageMillisecs) {
        final Intent intent =
                new Intent("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.LOAD", null,
                        this, Audio548191_PlaylistManager.class);

        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME",
                "Audio548191_playlist.json");
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent =
                new Intent("com.dravabex.rayvannymusic.Audio548191.PlaylistManager.action.SAVE", null,
                        this, Audio548191_PlaylistManager.class);

        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME",
                "Audio548191_playlist.json");
        // The manager saves its current playlist, so this one is set before the SAVE intent
        // starts.
        Audio548191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu built, the spinner replaces the refresh icon at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Restores the refresh icon and drops any remembered spinner request.
     */
    private void stopRefreshAnimation() {
        final MenuItem item = refreshItem;

        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from the metadata callbacks; clears the pending state at once and posts the rest to
     * the main thread, where the progress dialog is removed, the info fields filled and the info
     * dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult metadata) {
        currentInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String info = "";

                    // Only a non-empty result, compared by identity with TrackResult.empty(), adds
                    // status and listener lines. Example: track "Radio" with song "Tune" gets the
                    // title "Radio", two line separators, then "Tune".
                    if (metadata != null && metadata != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = audioItem.title + lineSeparator +
                                    lineSeparator + metadata.getSongTitle();
                        } else {
                            infoTitle = audioItem.title;
                        }

                        // status 0 reads as offline, any other value as online.
                        info += getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        info += lineSeparator;
                        info += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        info += lineSeparator;
                        info += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        info += lineSeparator;
                        info += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        info += lineSeparator;
                        info += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        infoTitle = audioItem.title;
                    }

                    // The statistics text goes into the field that the info dialog shows as its
                    // own section; artist, album and year are blanked so earlier values don't
                    // linger.
                    infoShoutcast = info;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    infoScrollY = 0;
                    showingInfo = true;

                    // showingInfo is set first, since onPrepareDialog fills the dialog only while
                    // it is true.
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Lets a callback drop the running task without touching pendingItem.
     */
    void finishTrackInfoRequest() {
        currentInfoTask = null;
    }

    void resetTrackInfoScroll() {
        infoScrollY = 0;
    }

    void clearPendingTrackItem() {
        pendingItem = null;
    }

    /**
     * Shows the current playlist, scrolls to the saved list position and carries out a pending
     * autoplay once a service is bound.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        // The adapter is created once; later calls hand it the new playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio548191));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaybackState; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay runs only when the service is stopped, or paused on another playlist, so a
        // track already playing or paused here is not restarted. The index request is cleared
        // either way.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isStopped() ||
                        (service.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without any autoplay request there is nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isStopped() ||
                        (service.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Hands this playlist to the service and starts it at the current index, or 0 without a
     * playlist; does nothing without a service.
     */
    private void startPlaylist() {
        if (service != null) {
            service.setPlaylist(playlist);
            service.errorCount = 0;

            final Intent intent =
                    new Intent(service.getPlayAction(), null,
                            this, service.getClass());
            intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the row, then makes the service play this playlist from it. The item is fetched
     * through the adapter, so a row the adapter lacks, or no bound service, plays nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.errorCount = 0;
            service.setAutoPlay(false);

            final Intent intent =
                    new Intent(service.getPlayAction(), null,
                            this, service.getClass());
            intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the title view is looked up again.
            titleView = null;

            // When not yet bound, binding with the play intent lets playerConnection refresh the
            // controls once connected.
            if (serviceBound) {
                refreshPlayerUi();
            }
            else {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the name
     * under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins, defaulting to OFF. The playlist, service and OFF fallbacks run only if
     * getPrefs returns null, since valueOf returns a constant or throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (service != null) {
                    repeatMode = service.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Turning shuffle on reshuffles the local list; the service's list is reshuffled only when its
     * order differs from the local one. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                if (recycler.getAdapter() != null) recycler.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;

        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean sameOrder =
                        playlist != null && servicePlaylist.hasSameOrder(playlist);

                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode: the stored name wins with SEQUENTIAL as default, and the
     * fallbacks run only if getPrefs returns null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(name);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            }
            else {
                if (service != null) {
                    playlistMode = service.getPlaylistMode();
                }
                else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

}
