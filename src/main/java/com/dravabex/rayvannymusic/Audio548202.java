/*
 * Runs an Android screen that lists one playlist's tracks in a RecyclerView, with play, pause,
 * previous, next, seek, shuffle and repeat controls and a long-press menu for each track. The
 * playlist is built straight from packaged resource arrays, or, when those arrays need expanding,
 * it comes from a separate playlist manager service that loads, expands and saves it as JSON and
 * answers with local broadcasts. onStart binds AudioService, which plays the audio, and
 * AudioCacheService, which keeps offline copies, and registers three broadcast receivers; onStop
 * undoes all of it. Playback state reaches the screen through the binder reference and through
 * STATE_CHANGED, POSITION_CHANGED and related broadcasts, while shuffle and repeat modes persist
 * in shared preferences. Once the cache service connects, a background CacheSyncTask reconciles
 * cache records with the files on disk and with what is playing.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is the click listener for every control button, and the adapter's item-click and
 * context-menu listener, so all user input for the list and the player bar arrives in onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio548202 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * layoutManager is also the source and target of the saved scroll position: savePosition reads
     * the first fully visible row, and refreshList scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The menu item whose action view is swapped for a progress layout while the playlist expands.
     * It is null when the menu has not been built yet or the refresh action was removed, and then
     * showRefreshSpinner defers through progressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * These view references are looked up lazily on first use and can be dropped (trackTitleView
     * in playTrackAt and onStop, seekBar in onStop), so each setter re-runs findViewById whenever
     * its field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Initial tints for the controls; setColorScheme overwrites both in onCreate and again when
     * the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * -1 means no accent chosen yet; onCreate replaces it with AccentColors.getDefault. The share
     * fallbacks use its name as the text to share.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It decides whether onStop saves the playlist and onRestart reloads it, and it is
     * kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item. It is set with playlistExpandable in
     * onCreate and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * sees it and shows the spinner once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Pending auto-play requests. autoPlayTrack is a track index, with -1 meaning none;
     * autoPlayPending asks for track 0. Whichever of onServiceConnected or refreshList first finds
     * both a playlist and a service consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The bound cache service and its binding flag. The flag is set in cacheConnection and checked
     * by onStop before it unbinds.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private boolean cacheBound;

    /**
     * serviceBound turns true only once the connection callback runs. bindRequested records that
     * bindService was called, so onStart does not bind twice and onStop unbinds even when the
     * connection never completed.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Local broadcast receivers, each created and registered in onStart only when null and
     * unregistered and nulled in onStop, so each start and stop cycle registers each one once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity, so it posts to the main looper; showTrackInfo and the dialog
     * fallbacks post through it to run their UI work later on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The playlist shown in the list. It may be replaced by the service's instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so code should not
     * hold on to an old reference.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing.
     * updateControls compares it with no_track, and onSaveInstanceState stores it.
     */
    private String statusText;

    /**
     * The running cache reconciliation task, cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Connection to AudioService. On connect it syncs the playlist in both directions, handles
     * pending auto-play, and refreshes the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only carries a reference to the service, so this works because the
            // service runs in this process.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            // If the service is already on this playlist and paused, the blinker starts so the
            // frozen time label flashes, the same as a Paused broadcast would do.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                //  Player is already playing. Check state, and start blinker (if paused).
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Playlist hand-off. If the service has no list or an empty one, it gets this
            // activity's list with auto-play off. If it holds a list that isSamePlaylist reports
            // as this one, the activity adopts the service's instance, so the adapter shows the
            // service's current index and state. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(p);
                        }
                    }
                }
                // Handles auto-play requested before the service connected. An explicit
                // AutoPlayTrack index takes precedence over autoPlayPending, which starts from
                // track 0; both are cleared so the request fires once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On every connect it switches the service to
     * audio_cache.dat, passes this activity's own cache file name to mergeAndDeleteCache, and then
     * launches CacheSyncTask. The task reads activity.cacheService, so it must start after that
     * field is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio548202_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reaches the activity only through this field, which must be set before
            // execute.
            cacheTask.activity = Audio548202.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both cacheSession and the flag are reset; cacheService keeps its last reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    //  Toggles the current time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick applies blinkVisible and then flips it. It starts false, so the first
                // tick hides the label, the second shows it, and so on. stopBlinking forces the
                // label visible, so stopping mid-cycle cannot leave it hidden.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track info dialog state. showTrackInfo or the asset fallback write the track* strings,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation. showingTrackInfo is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView. onSaveInstanceState reads it, onPrepareDialog
     * restores it after layout, and each new set of info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched, non-null only while a request is pending. It is saved
     * as a Parcelable, and onCreate uses it to ask for a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Whichever metadata task is in flight. It is cancelled by onDestroy or by cancelling the
     * waiting dialog, and nulled when the result is shown.
     */
    TrackInfoTask trackInfoTask;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * URL compared by hasNewHtml to decide whether a live stream's status page is fetched. It is
     * volatile so a write from another thread is seen by the main thread, and it is carried across
     * recreation under the LastBad7Html key.
     */
    volatile String lastFailedUrl;

    private static boolean enabled = true;
    /**
     * Used by isParentReachable to test whether the current theme matches "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * A single toast reused by showToast, so repeated taps on shuffle or repeat replace the text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Menu switches. All are true as declared; they gate both the context menu entries and the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Display rotation read once in onCreate; it stays -1 if no display is returned.
     */
    private int initialRotationValue = -1;

    private boolean blinkVisible = false;

    /**
     * The sound request waiting on a permission or settings screen: the PERMISSION_REQUEST_* kind
     * and the track index, each -1 when nothing is pending. Every path that finishes or abandons
     * the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each value serves as both the permission request code and the stored pendingRequestType, so
     * onRequestPermissionsResult can switch on the request code to learn which sound to set.
     */
    private final static int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_WRITE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these groups and
     * the track index as its item id, and onContextItemSelected dispatches on the group.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_AUDIO = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_MARK_TRACK_AS_UNFINISHED = 18;
    private static final int GROUP_DELETE_OFFLINE_FILE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Builds share text for one item. For title "Song", album "A" and year "1999" it gives "Song
     * (A, 1999)"; with only an artist "B" it gives "Song (B)". A shareable URL is appended after a
     * space. An item without a title falls back to its URL, and a null item to an empty string.
     * The result is then wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                description = item.title;
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty; the parts inside are joined with ", " in the order album, artist,
                // year.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) description += ", " + artist;
                        if (hasYear) description += ", " + year;
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) description += ", " + year;
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The URL is appended only in the titled branch; an untitled item already uses its
                // URL as the whole text.
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) description += " ";
                    description += item.url;
                }
            }
            else {
                if (item.url != null && item.url.length() > 0) description = item.url;
            }
        }
        // The format is applied in every case, including an empty description.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Sets a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted. The
     * kind and index are stored first because the permission request completes later in
     * onRequestPermissionsResult or in the rationale dialog, and those handlers need the index. If
     * permission is already held, the sound is set at once and the pending state is cleared.
     */
    private void setSoundWithPermission(int permissionKind, int itemIndex) {
        pendingRequestType = permissionKind;
        pendingTrackIndex = itemIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // When the platform says a rationale is due, a confirm dialog explains the request
            // first. OK then requests with pendingRequestType as the request code; Cancel, any
            // other button or a dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio548202.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // The kind doubles as the request code, which routes the answer to the matching
                // case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, permissionKind);
            }
            // Returning here leaves the pending fields set for the asynchronous answer.
            return;
        }
        switch (permissionKind) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_WRITE_ALARM:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing a maximum age in
     * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and NOT_LOADED makes it expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.action.LOAD", null, this,
                Audio548202_PlaylistManager.class);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548202_playlist.json");
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows fetched track info. The pending task and item are cleared at once, so
     * onSaveInstanceState no longer records a fetch in progress. The UI work is posted to the
     * handler, so it runs on the main looper after the current call returns, whichever thread
     * called this.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The waiting dialog is removed, not just dismissed, so the next request
                    // rebuilds it and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

                    String title;
                    String album;
                    String artist;
                    String year;
                    String shoutcast;

                    title = "";
                    album = "";
                    artist = "";
                    year = "";
                    shoutcast = "";

                    // A null or empty result shows only the item's title. Otherwise the song title
                    // from the stream is added below a blank line; for "Radio" and "Hit" the title
                    // becomes "Radio", two line separators, then "Hit". The status lines are also
                    // built: online or offline, listeners, peak, max and bitrate.
                    if (info == null || info == TrackResult.empty()){
                        title = item.title;
                    }
                    else {
                        String eol = System.getProperty("line.separator");
                        title = item.title;
                        String name = info.getSongTitle();
                        if (name.length() > 0) {
                            title += eol + eol + name;
                        }
                        shoutcast = getString((info.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those three sections.
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = artist;
                    trackAlbum = album;
                    trackYear = year;
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    // The three resets showTrackInfo does inline, for the track info helpers.
    void finishTrackInfoRequest() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        trackInfoItem = null;
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager also counts as
     * having voice. This gates the ringtone menu entry and the ringtone case of startSetRingtone.
     */
    private boolean hasVoiceService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the pending request and asks the user to open the system screen for granting
     * write-settings to this package. The answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS, which re-checks canWriteSettings and resumes setSoundWithPermission
     * with the stored kind and index. Declining or cancelling drops the request.
     */
    private void requestWriteSettings(final int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dravabex.rayvannymusic"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Before API 23 there is no runtime check, so the method returns true; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Both buttons share one listener, so listeners passed here must switch on the button id.
     * Dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause are never visible together. Pause shows only when playing is true and the
     * service is playing this activity's playlist; every other case shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean matched = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (matched) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (matched) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle keeps whatever drawable the button has and only switches the tint to primaryColor.
     * Sequential and any other mode reset the shuffle drawable and use secondaryColor. The tint is
     * applied after the switch with SRC_IN, so only the icon's shape takes the color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(shuffleIcon);
                    tint = secondaryColor;
                    break;
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(shuffleIcon);
                    tint = secondaryColor;
                    break;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon. Both repeating modes end with primaryColor. The setColorFilter
     * after the switch decides the final tint for every mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int tint = secondaryColor;
            switch (mode) {
                case OFF:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(shuffleIcon);
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(shuffleIcon);
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(shuffleIcon);
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                default:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(shuffleIcon);
                    tint = secondaryColor;
                    break;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences as an enum name, defaulting to OFF.
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant. The
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String s = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and persists
     * the mode with a synchronous commit, so getRepeatMode returns it at once. A toast appears
     * only for a non-empty message; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String s = settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else{
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                }
                else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Switching to shuffle reorders the local playlist and redraws the rows. The service's
     * playlist is shuffled too, unless hasSameOrder reports it already matches the local one,
     * which covers the case where both fields hold the same instance after onServiceConnected
     * adopted it. Leaving shuffle changes only the mode, not the current order.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean doShuffle = (playlist != null) ? !p.hasSameOrder(playlist) : true;
                if (doShuffle) p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist carrying the name, id and current modes is set as the manager's current playlist
     * before the service starts, then the intent passes the four resource array ids and asks for a
     * save after expanding. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both hide the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548202_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The name and id match the ones onCreate uses for the non-expandable build.
        expander.name = "Audio548202/playlist_990684_683406_548202";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio548202_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548202_track_files);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548202_track_titles);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548202_track_descriptions);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548202_track_types);

        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548202_playlist.json");
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Maps a RingtoneManager type to its label for toast messages. Any other type throws
     * IllegalArgumentException; callers here pass only the three types.
     */
    private String getTypeName(int type) {
        int id = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid and item
     * non-null, item not a live stream, and for ringtones a voice-capable device. Each failure
     * shows a long toast and stops. On success SetRingtoneService receives the item, the playlist
     * folder and the type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean hasVoice = hasVoiceService();
                    if (!hasVoice && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is handed to the manager's static slot before the service starts, because the
     * SAVE intent carries only the file name and the service saves the playlist from that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.action.SAVE", null, this,
                Audio548202_PlaylistManager.class);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548202_playlist.json");
        Audio548202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row (-1 when no row is fully visible, stored as 0), the player
     * state and the current track. It uses the activity's own preferences from getPreferences, not
     * the getPrefs file that holds the modes.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The shared file read and written for REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls back
     * to the saved row. A pending auto-play runs only if the service is bound, and then only when
     * the service is stopped, or paused on a different list. If the service is playing another
     * list, the request is dropped, not deferred. Either way the flags are cleared.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio548202);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Sets the current index, then starts playback through the service. Without a bound service
     * only the index changes. The service gets this playlist with errors reset and auto-play off;
     * then a play intent with the index is started as a service, and the same intent binds if no
     * binding exists yet. trackTitleView is dropped so the next title update looks the view up
     * again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                // Actions and class are taken from the running service instance, so the intent
                // targets that same service.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the saved state and updateControls
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout. Otherwise
     * progressWhenReady makes onCreateOptionsMenu show it later.
     */
    private void showRefreshSpinner() {
        boolean willAnimate = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            willAnimate = false;
        }
        progressWhenReady = willAnimate;
    }

    /**
     * Clearing progressWhenReady stops a spinner requested earlier from appearing when the menu is
     * next built.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * -1 means the color is taken from the primary color of the toolbar_theme attribute; if that
     * attribute is 0, primaryColor keeps its value. secondaryColor equals primaryColor unless the
     * theme resolves, in which case it becomes the theme's inactive shade of primaryColor.
     * Playback buttons and times use primary, and the shuffle and repeat indicators use secondary.
     */
    private void setColorScheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView v;

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548202_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Rebuilds the player bar from the service. When the service is on this playlist, the seek bar
     * is enabled; once the track is prepared, its max becomes the duration and its progress the
     * position. A position or duration of -1 shows 0:00. While playing, progressUpdater is posted
     * to run one second later. Otherwise the bar is disabled, times reset to 0:00, the title set
     * to no_track and the blinker stopped.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or the title reads no_track, so an error message or other text set
                    // by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();

                    //  A position of -1 means no position is available yet.
                    String position;

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        position = TimeFormat.format(currentPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setTimeCurrent(position);

                    int dur = audioService.getDuration();
                    setTimeTotal((dur != -1) ? TimeFormat.format(dur) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Progress set by code reports fromUser
                // false, so only user drags seek, and only when the service is still on this
                // playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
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
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                // The rows are redrawn so row state shown by the adapter updates when this
                // playlist is no longer the one playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The main gate for this screen: service bound, playlist present, and the service's playlist
     * recognized as this one by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Does nothing until timeCurrentView has been looked up. After stopping, the label is forced
     * visible because the blinker may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once a second. It moves the seek bar and time label to the service position and posts
     * itself again only while the service is playing, so pausing or stopping ends the chain;
     * updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(TimeFormat.format(currentPos));
                    }
                    else {
                        // On -1 the label shows 0:00, and the bar receives -1 as it is.
                        seekBar.setProgress(currentPos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * widgetSwatch -1 leaves the player bar background alone. The icon swatch goes to
     * setColorScheme, which treats -1 as a request for the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int widgetSwatch, int iconSwatch) {
        if (widgetSwatch != -1) {
            toolbarColor = widgetSwatch;
            LinearLayout llPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (llPlayer != null) {
                llPlayer.setBackgroundColor(toolbarColor);
            }
        }
        setColorScheme(iconSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen and decides how the playlist is obtained. After inflating the player bar
     * and wiring its buttons, it restores the track info and menu state from a saved bundle. If
     * the playlist manager is idle, an expandable list is loaded through the manager, and any
     * other list is built directly from the resource arrays and shown. If the manager is busy, its
     * result arrives later through PlaylistManagerReceiver, registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548202_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from the music_controls layout instead of
            // taking a replacement id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are both wired here; updatePlayPauseButtons later decides which of the
        // two is visible.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AccentColors.getDefault(this);

        boolean wantStartProgress = false;

        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstance.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            // Set when the dialog was showing or a fetch was pending at recreation; it makes the
            // playlist load below use a max age of 0.
            wantStartProgress = showingTrackInfo || (trackInfoItem != null);
            trackTitle = savedInstance.getString("TrackInfoTitle");
            trackAlbum = savedInstance.getString("TrackInfoAlbum");
            trackArtist = savedInstance.getString("TrackInfoArtist");
            trackYear = savedInstance.getString("TrackInfoYear");
            trackShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            // The restored title is pushed to the view at once, before any service connection
            // supplies one.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch; after recreation the bundle is
            // non-null, so a rotation does not restart the track.
            autoPlayTrack = savedInstance == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit track index from the intent can request auto-play here.
        autoPlayPending = false;

        // If the manager is neither loading nor expanding, this activity starts the work: an
        // expandable list is loaded with max age 0 when track info is involved, otherwise with
        // 86400000 ms, which is 24 hours. A non-expandable list is built synchronously with the
        // stored modes and the class name as id, then shown by refreshList.
        if (!Audio548202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548202_track_types, R.array.Audio548202_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || wantStartProgress) ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio548202/playlist_990684_683406_548202";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Audio548202_track_files, R.array.Audio548202_track_titles,
                        R.array.Audio548202_track_descriptions, R.array.Audio548202_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.playlistMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = this.getClass().getName();
                playlist = withResources.build();

                refreshList();
            }
        }
        else {
            // When the manager is already busy, a fresh start works out expandability itself,
            // while a recreation relies on the restored flags. Only an expansion in progress shows
            // the spinner.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548202_track_types, R.array.Audio548202_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio548202_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) initialRotationValue = d.getRotation();

        // Controls get theme colors now; onToolbarSwatchReady may recolor them later.
        setColorScheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When an expandable list returns to the foreground, the manager's status picks the next step:
     * EXPANDED starts a new expansion, and SAVED reloads the saved file with the 24-hour max age.
     * Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio548202_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the stored request
     * through setSoundWithPermission, which still checks storage permission. A refusal drops the
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * The request code is the sound kind used by setSoundWithPermission. An empty result array, as
     * when the request is interrupted, or a denial sets nothing. The pending fields are cleared on
     * every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.matches(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * plays that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String event = getAnalyticsEvent();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Play sends the service this playlist and the current index, or 0 without a playlist; it
     * needs a bound service. Pause and stop send the matching actions. Previous and next go
     * through the service only when it is on this playlist; otherwise they move the local index
     * and redraw without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getAnalyticsEvent();
                    String category = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
     * Undoes onStart. An expandable playlist is saved unless the manager is still saving or
     * expanding. The cache task is cancelled, both services unbound, the three receivers
     * unregistered, view references dropped and the spinner hidden. The player is unbound when
     * either flag is set, which covers a bind that never connected.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio548202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Saving the scroll position here means both a refresh and leaving the screen record where the
     * list was.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * Scroll is read from the dialog's ScrollView only while the dialog is showing; otherwise the
     * last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent and the cache service, both gated only on the player
     * flags, then registers the three receivers and refreshes the controls. Until the player
     * connection runs, updateControls sees no service and shows the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.dravabex.rayvannymusic.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED");
            filter.addAction("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravabex.rayvannymusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravabex.rayvannymusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int newItemId = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(newItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int newItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        newItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        newItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(newItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With sharing on, the share item is pinned to the action bar with a share icon; otherwise it
     * is removed. The refresh item is kept only when needRefreshAction is set, and a spinner
     * deferred by progressWhenReady is shown as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items apply the mode only when a playlist exists. Shuffle items apply the mode but
     * leave handled false, so the item is also passed to super. Refresh saves the scroll position
     * and re-expands the playlist. Unhandled items fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                String event = getAnalyticsEvent();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service when a track is prepared: the now-playing text
            // unless it reads no_track, plus a shareable URL. Otherwise it describes the local
            // current item. If both give nothing, the accent color's name is formatted into
            // listening_to.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUrl()) {
                        if (description.length() > 0) description += " ";
                        description += playingItem.url;
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * For these menus the item id is the track index set in onCreateItemContextMenu and the group
     * id is the action. An id of -1 or an unknown group goes to super. Most cases return true
     * directly; only GROUP_PLAY, GROUP_RESUME and a started download-and-play break out to the
     * shared tail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            String event;
            String category;
            Intent intent = null;
            AudioItem selected;
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    selected = (playlist != null) ? playlist.getItem(index) : null;
                    if (selected != null) {
                        selected.type.isLiveStream();
                        // The item is stored before showDialog, because the fetch starts in
                        // onPrepareDialog for the waiting dialog and reads trackInfoItem.
                        trackInfoItem = selected;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                    return true;
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Write-settings is checked first. Without it the system screen opens and
                        // onActivityResult resumes the request; with it setSoundWithPermission
                        // checks storage permission next. The notification and alarm cases follow
                        // the same path.
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_WRITE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_RINGTONE, index);
                        }
                    }
                    return true;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_NOTIFICATION, index);
                        }
                    }
                    return true;
                case GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_WRITE_ALARM, index);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_ALARM, index);
                        }
                    }
                    return true;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            selected = playlist.getItem(index);
                            if (selected != null) {
                                String description = describeItem(selected);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AccentColors.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case GROUP_DOWNLOAD_AND_PLAY:
                    selected = (playlist != null) ? playlist.getItem(index) : null;
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Builds a PLAY intent for AudioService carrying the track index, playlist
                        // id, manager prefix and title. It also carries a pending load intent, so
                        // playback can start from the saved playlist file after the download.
                        // IdGenerator gives each PendingIntent its own request code, so requests
                        // for different tracks are kept apart rather than merged.
                        int requestCode = IdGenerator.next();
                        Intent autoPlayIntent = new Intent("com.dravabex.rayvannymusic.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548202_PlaylistManager.getActionPrefix());
                        String title = selected.title;
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio548202_PlaylistManager.buildLoadIntent(this, "Audio548202_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent handler = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        // The download is queued with the PendingIntent as its completion action,
                        // directly through the bound cache service or, when it is not bound, by a
                        // DOWNLOAD intent with AUTOPLAY set.
                        if (handler != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(selected.url, false, true, handler);
                            }
                            else {
                                Intent queueIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", selected.url);
                                queueIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT", handler);
                                startService(queueIntent);
                            }
                            break;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                case GROUP_DOWNLOAD_AUDIO:
                    selected = (playlist != null) ? playlist.getItem(index) : null;
                    // Plain download: only cacheable, non-live items, through the bound service or
                    // a DOWNLOAD intent with AUTOPLAY false.
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selected.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    return true;
                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens, while
                    // download and delete fall back to an intent.
                    selected = (playlist != null && cacheService != null) ? playlist.getItem(index) : null;
                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                    }
                    return true;
                case GROUP_PLAY:
                case GROUP_RESUME:
                    playTrackAt(index);
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track; other rows are ignored.
                    if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case GROUP_STOP:
                    if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                // Restart stores a progress of 0 for the track. If the track is the one the
                // service is on, playback also seeks to 0. The rows redraw only when a progress
                // was stored or a seek ran.
                case GROUP_MARK_TRACK_AS_UNFINISHED:
                    if (audioService != null && playlist != null) {
                        int progress = 0;
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(progress);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackKey(index), progress);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(index), progress);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case GROUP_DELETE_OFFLINE_FILE:
                    selected = (playlist != null) ? playlist.getItem(index) : null;
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", selected.url);
                            startService(deleteIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            event = getAnalyticsEvent();
            category = getActivityTitleForAnalytics();

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu for a valid index. Each entry carries its action group and the
     * index as item id. A null item still gets a generic header and the sound, share and playback
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            //  Show "Set as ringtone" option only on devices with a phone.
            if (ringtoneMenuEnabled) {
                if (hasVoiceService()) {
                    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries; their groups are the cases of onContextItemSelected.
            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream() && CacheSettings.isEnabled()) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD_AUDIO, index, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE_OFFLINE_FILE, index, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_MARK_TRACK_AS_UNFINISHED, index, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Cancels a pending metadata fetch and stops the blinker before the activity goes, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Empty or null messages are skipped. The single toast is created on first use and its text
     * replaced on later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Runs in the background and reconciles each playlist item's cache record with the file on
     * disk and, when the service is bound, with what it is playing. It returns true when any
     * record changed; onPostExecute then redraws the rows unless the task was cancelled. The loops
     * check isCancelled on each item, so onStop's cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio548202 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoSave = CacheSettings.isEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty().
                    // playing is only used combined with sameList below, so no item of this list
                    // counts as playing then.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean playing = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An item marked downloaded keeps the mark only when caching is
                                // enabled and its file exists under the cache path; otherwise the
                                // mark is cleared. With caching disabled every downloaded mark is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    //  If the cached file is gone, clear the pinned flag.
                                    boolean inCache = autoSave &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                                    if (!inCache) {
                                        activity.cacheService.setCached(uri, false);
                                        refresh = true;
                                    }
                                }
                                else {
                                    // A record in state DOWNLOADED without the mark is marked when
                                    // its file exists and caching is on; otherwise its state
                                    // resets to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean pinned = autoSave &&
                                                activity.cacheService != null &&
                                                cacheItem.path != null &&
                                                cacheItem.path.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                                        if (pinned) {
                                            activity.cacheService.setCached(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                                // status comes from the cacheItem read before the updates above. A
                                // QUEUED item starts downloading when auto-download is on. A
                                // PLAYING or STREAMING record for a track that is not the
                                // service's current one becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !playing) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused. This runs whether or not the item was already
                            // tracked; other states leave its record alone.
                            if (sameList && playing) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = (activity.audioService.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(uri, newState);
                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; continue skips items whose file
                    // is still present.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    //  If the cached file is gone, clear the pinned flag.
                                    boolean inCache = autoSave &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                                    if (inCache) continue;
                                    activity.cacheService.setCached(uri, false);
                                    refresh = true;
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean pinned = autoSave &&
                                                activity.cacheService != null &&
                                                cacheItem.path != null &&
                                                cacheItem.path.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                                        if (pinned) {
                                            activity.cacheService.setCached(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService s = activity.cacheService;
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean result = (Boolean) value;
            // The result is ignored once cancelled, so a task cancelled in onStop does not touch
            // the list.
            if (!isCancelled() && result == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the player bar. Broadcasts are ignored while the service
     * is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dravabex.rayvannymusic.extra.STATE");
                intent.getIntExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and resets the position to 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinker; stopBlinking in the Playing,
                    // Preparing and Stopped cases ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared to an empty string, unless it already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, so per-row playback state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dravabex.rayvannymusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            }
            else if ("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dravabex.rayvannymusic.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title already reads no_track, so a
                // stopped player shows no stale title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dravabex.rayvannymusic.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * while keeping the stored shuffle and repeat modes, merge it with the service's state,
     * refresh the list and icons, and give it to the service when it was on the old list.
     * NOT_LOADED falls back to expanding from resources. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist p;

            if ("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before playlist is replaced, so it compares the service
                // with the old list; a service without a playlist counts as same.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                p = Audio548202_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again so the manager's file holds the modes applied
                    // above.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    // Matches onServiceConnected: a paused service on the new list restarts the
                    // blinker.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED without the save, since the expand intent asked the manager
                // to save after expanding. The spinner is hidden even if the manager has no
                // playlist.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                p = Audio548202_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dravabex.rayvannymusic.Audio548202.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String statusString = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS");
                // The status arrives as an enum name; only ERROR_EXPANDING changes the screen, by
                // hiding the spinner started in expandPlaylist.
                if (statusString != null) status = PlaylistStatus.valueOf(statusString);
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

            if (!"com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dravabex.rayvannymusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True for any non-null URL other than lastFailedUrl, which survives recreation through the
     * saved state.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Builds the managed dialogs. The track info dialog inflates trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for its scroll. OK and cancel both clear
     * showingTrackInfo, so the dialog is not restored after recreation. The waiting dialog is an
     * indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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
            }
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active fetch is cancelled; removeDialog then discards the
                        // managed dialog so the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the track info dialog, each optional section (heading, underline and text) is shown only
     * when its string is non-empty and hidden otherwise, so for example a stream result with empty
     * artist, album and year shows only title, status and description. A missing title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View vAnchor;
                    View vUnderline;
                    vAnchor = trackInfoView.findViewById(R.id.artist_heading);
                    vUnderline = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (vAnchor != null) vAnchor.setVisibility(View.VISIBLE);
                        if (vUnderline != null) vUnderline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vAnchor != null) vAnchor.setVisibility(View.GONE);
                        if (vUnderline != null) vUnderline.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    vAnchor = trackInfoView.findViewById(R.id.album_heading);
                    vUnderline = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (vAnchor != null) vAnchor.setVisibility(View.VISIBLE);
                        if (vUnderline != null) vUnderline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vAnchor != null) vAnchor.setVisibility(View.GONE);
                        if (vUnderline != null) vUnderline.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    vAnchor = trackInfoView.findViewById(R.id.year_heading);
                    vUnderline = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (vAnchor != null) vAnchor.setVisibility(View.VISIBLE);
                        if (vUnderline != null) vUnderline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vAnchor != null) vAnchor.setVisibility(View.GONE);
                        if (vUnderline != null) vUnderline.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    vAnchor = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (vAnchor != null) vAnchor.setVisibility(View.VISIBLE);
                        if (vUnderline != null) vUnderline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vAnchor != null) vAnchor.setVisibility(View.GONE);
                        if (vUnderline != null) vUnderline.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    vAnchor = trackInfoView.findViewById(R.id.description_heading);
                    vUnderline = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (vAnchor != null) vAnchor.setVisibility(View.VISIBLE);
                        if (vUnderline != null) vUnderline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (v != null) {
                                // The scroll is posted so it runs after the ScrollView has laid
                                // out the new text; scrolling earlier would be clamped to the old
                                // content height.
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (vAnchor != null) vAnchor.setVisibility(View.GONE);
                        if (vUnderline != null) vUnderline.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Showing the waiting dialog is what starts the fetch, so each showDialog for it
            // launches one task. A live stream fetches its page only when the URL differs from
            // lastFailedUrl; otherwise it shows empty info. An asset reads metadata from the
            // packaged file, and any other item uses the stream metadata task.
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.url)) {
                            // trackInfoItem stays set while the task runs, so onSaveInstanceState
                            // records the pending fetch.
                            trackInfoItem = item;
                            Audio548202TrackResultCallback callback = new Audio548202TrackResultCallback(this, item);
                            StreamStatusTask task = new StreamStatusTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.url});
                        }
                        else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        Audio548202TrackInfoCallback callback = new Audio548202TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String fullPath = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // With a folder, the asset path is folder + "/" + url; for
                                // example, folder "music" and url "a.mp3" give "music/a.mp3".
                                if (folder != null && !"".equals(folder)) fullPath = folder + "/" + fullPath;
                                // openFd reads the asset through a file descriptor. If it throws
                                // IOException, the fallback below shows the item's title and album
                                // with an error description.
                                AssetFileDescriptor fd = getAssets().openFd(fullPath);
                                task.execute(new AssetFileDescriptor[] {fd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // The fallback is posted, so the waiting dialog is removed and
                                    // the info dialog shown after onPrepareDialog has returned
                                    // rather than during it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

                                            String title = "";
                                            String album = "";
                                            String artist = "";
                                            String year = "";
                                            String description = "";

                                            title = item.title;
                                            album = item.album;

                                            // Artist and year stay empty and the status text is
                                            // cleared, so onPrepareDialog shows only title, album
                                            // and this description.
                                            description = getString(R.string.unable_to_access_track_info);

                                            trackTitle = title;
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            trackDescription = description;
                                            trackShoutcast = "";

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so the waiting dialog is
                    // removed on the next pass of the main looper.
                    Handler h = handler;
                    if (h != null) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Brings the service's playback position into a newly loaded playlist and hands that playlist
     * to the service. Callers assign the field playlist before calling, so both refer to the same
     * list. If the service's list differs and is not the same playlist, the method returns without
     * touching the service. If the service has no list, the new one is simply handed over.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.sync();
                if (!p.matches(playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is searched in the new list, by item and then by
                    // URL. For example, if index -1 and the playing URL is third in the new list,
                    // index 2 is set. An index that is not valid leaves the new list's index
                    // unchanged.
                    int index = p.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows and saved state reflect whether the service
                // is playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
}
