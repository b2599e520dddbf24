/*
 * Shows one playlist in a RecyclerView under a music controller pane and drives playback by
 * binding to AudioService and sending it play, pause, stop, previous and next intents. A second
 * binding to AudioCacheService feeds a background CacheSyncTask that reconciles each track's cache
 * record with the files on disk, and context menu entries queue, cancel or delete downloads. The
 * playlist is either built from resource arrays at once or loaded, expanded and saved by
 * Audio548189_PlaylistManager, whose results come back as local broadcasts together with playback
 * updates from the audio service. Shuffle and repeat modes live in shared preferences and are
 * pushed into both the activity's and the service's Playlist. onStart binds the services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so these steps
 * always come in pairs.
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

import com.dravabex.rayvannymusic.AudioService.PlaybackState;
import com.dravabex.rayvannymusic.CacheItem.CacheState;
import com.dravabex.rayvannymusic.Playlist.PlaylistExpander;
import com.dravabex.rayvannymusic.Playlist.PlaylistMode;
import com.dravabex.rayvannymusic.Playlist.PlaylistSource;
import com.dravabex.rayvannymusic.Playlist.RepeatMode;
import com.dravabex.rayvannymusic.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the controller buttons and the adapter's row click and
 * context-menu callbacks, so a tapped row goes to playTrackAt and a long press goes to
 * onCreateItemContextMenu.
 */
public class Audio548189
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the managed dialog calls showDialog and removeDialog. Showing
     * DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start the metadata fetch, and showTrackInfo
     * later swaps that dialog for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Ringtone request types; also used as permission request codes.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group, while the item id
     * carries the playlist index of the long-pressed row.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Checked before the group switch in onContextItemSelected, so it is handled apart from the
     * ringtone and share groups.
     */
    private static final int MENU_TAG_TRACK_INFO = 6;

    private static boolean ready = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity matches the
     * "material" theme.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private AudioService audioService;
    /**
     * True from the moment bindService is requested until onStop, so onStart does not bind twice
     * while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onServiceConnected; onStop unbinds when either this or serviceBinding is set, which
     * also undoes a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance,
     * after which both fields refer to the same object and changes by the service show up here
     * directly.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the next blinker tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted from the track-info callbacks run on the
     * thread that owns the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate and kept in the instance state; when true, onStop saves the playlist and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no specific track was requested, the first track is started once the playlist
     * and the service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh create; -1 means
     * none. Whichever of onServiceConnected and refreshPlaylistAdapter first has both playlist and
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
     * removed, which is why showRefreshProgress may have to defer.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved with the instance state.
     */
    private boolean needRefreshAction;
    private CacheSession cacheSession;
    /**
     * Started on each cache service connection and cancelled in onStop, whose cancel ends its loop
     * early through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 means not set yet; onCreate fills in the default accent colour, whose name is the
     * fallback share text.
     */
    int accentColor = -1;
    private int displayRotation = -1;
    /**
     * pendingType and pendingPosition carry a ringtone request across the permission dialog, the
     * system permission prompt and the settings screen; -1 means none, and every finishing path
     * resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; it is saved and
     * restored and compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * textColor and indicatorColor start from a fixed value and are overwritten by
     * applyThemeColors; the indicator colour is the dimmer variant used for inactive shuffle and
     * repeat states.
     */
    private int textColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * These flags gate the matching context-menu entries, the share action in the options menu and
     * the handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel clear it. After a restore
     * it forces onCreate to ask for a fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position, so both need the dialog to exist.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; showTrackInfo fills them and they are saved and
     * restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_TRACK_INFO_PROGRESS) because onPrepareDialog reads it, and it is parcelled
     * into the saved state so a restore knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml. It is saved and restored with the instance state.
     */
    volatile String lastFailedUrl;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the null checks below cover a
            // serviceRef whose get() returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title first, from whatever playlist the service
            // already holds.
            updateServiceState();
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already has a non-empty playlist that counts as this one, the
            // activity adopts the service's instance; when the service has none or an empty one,
            // the activity's playlist is handed over; a different playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Each handover clears the service's error count and turns off its own
                        // auto-play, so only the autoPlayTrack or autoPlayPending logic below
                        // starts a track.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A specific requested track wins over autoPlayPending; both are consumed here so
                // refreshPlaylistAdapter does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are read from preferences rather than from the service, so they match
            // what the user last chose.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the service switches to the shared cache file, folds in this activity's older
     * per-activity file, and then a fresh CacheSyncTask checks the playlist's cache records
     * against the disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio548189_cache.dat");
            // A new task is created on each connection because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548189.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheSession is dropped together with the binding.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            // showCurrentTimeView stops the blinker and forces the label visible, so a stop does
            // not leave it hidden mid-blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second; it posts itself again only while the
     * service reports playing, so pausing ends the loop and updateServiceState starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; it goes to the bar unchanged while the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio548189.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "T", artist "A", album "B" and year
     * "Y" give "T (A, B, Y)", and album only gives "T (B)". When hasShareableUrl() is true the URL follows
     * after a space. With no title the URL alone is used. A null item leaves the argument empty,
     * but the result is still wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String info = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                info = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    info = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Saves the request first because the dialog and permission callbacks finish it
     * asynchronously. The ringtone type 1 to 3 doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was meant.
     */
    private void requestRingtonePermission(int ringtoneType, int position) {
        pendingType = ringtoneType;
        pendingPosition = position;

        // Without storage write permission, either a rationale dialog is shown first or the system
        // prompt is opened directly; both end in onRequestPermissionsResult.
        if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio548189.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            // The negative button lands here because showConfirmDialog gives both
                            // buttons the same listener.
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Maps request types 1, 2 and 3 to RingtoneManager constants; any other value sets
                // nothing, but the pending values are still cleared below.
                case RINGTONE_TYPE_RINGTONE:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.action.LOAD", null, this,
                Audio548189_PlaylistManager.class);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548189_playlist.json");
        // onCreate and onRestart pass 86400000 ms, one day; onCreate passes 0 when the track info
        // dialog was showing or loading.
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, so a state save after this point no longer records
     * a fetch in progress; the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // TrackResult.empty() is compared by reference, so only that exact instance
                    // means no data. In that case only the title is shown.
                    if (trackInfo != null && trackInfo != TrackResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        String songTitle = trackInfo.getSongTitle();
                        String title = item.title;
                        // The song title, when present, follows the title after a blank line,
                        // e.g. "T" + eol + eol + "D".
                        trackInfoTitle = songTitle.length() > 0 ? title + eol + eol + songTitle : title;
                        // A non-zero status reads as online. The block below has five lines joined
                        // by the line separator: status, current and unique listeners, peak,
                        // maximum and bitrate.
                        String statusText = (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentText = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcast = statusText + eol + currentText + eol + peakText + eol + maxText + eol + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three rows for info shown by this method.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top; only a restored dialog keeps its saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog calls onCreateDialog and every showDialog calls
                    // onPrepareDialog, which copies the trackInfo fields into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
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
        pendingTrackItem = null;
    }

    /**
     * SHUFFLE keeps the current drawable and only recolours it with textColor; SEQUENTIAL resets
     * the drawable and uses the dim indicatorColor. Any other mode gets the dim colour and returns
     * before the shared tint.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist, then the service playlist, then the indicator,
     * preferences and toast, in that order.
     */
    private void setShuffleMode(PlaylistMode mode, String msg) {

        // Set the mode in the data structure.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                // Shuffling reorders the list behind the adapter, so the rows must be redrawn.
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        // The service's playlist is updated even when the service is on another playlist.
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                // When both fields hold the same Playlist object, as after onServiceConnected
                // adopts the service's instance, the shuffle above has already reordered it and
                // hasSameOrder is true, so it is not shuffled a second time. A separate service
                // playlist is shuffled only while its order still differs from the activity's.
                boolean shuffle = playlist != null ? (!svcPlaylist.hasSameOrder(playlist)) : true;
                if (shuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // Update the UI.
        updateShuffleIndicator(mode);

        // Writes under "PLAYLIST_MODE", the key getShuffleMode reads, so the choice carries over
        // to later sessions and to playlists built in onCreate or expandPlaylist. commit writes
        // synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon in the dim colour, ALL_TRACKS the plain icon in textColor,
     * and ONE_TRACK the repeat-one icon in textColor; any other mode gets the dim colour and
     * returns early.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = textColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode through the service first and then on the activity playlist, which may be the
     * same object after onServiceConnected.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        // Set the repeat mode in the service Playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode in the data structure.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat mode
        SharedPreferences.Editor edit;
        // Stored under "REPEAT_MODE", the key getRepeatMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one listener, so callers switch on `which`; the cancel listener covers
     * back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is on and the service
     * holds this playlist, play in every other case. The buttons are looked up lazily because the
     * controller pane is inflated from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Don't show the play button while the same track is playing from the service.
        boolean playbackStarted = (playing && isPlayingPlaylist());

        // Show play or pause button, or neither.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackStarted) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackStarted) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the disk for the path the cache service builds. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl. onPrepareDialog skips fetching a live
     * stream whose URL matches it.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFailedUrl);
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use with empty text
     * and then relabelled.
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
     * Stores the request and offers the system write-settings screen for this package; its result
     * comes back to onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST, which resumes the
     * request with the stored values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingType = ringtoneType;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen returns no grant result, so onActivityResult checks
                        // canWriteSettings again.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dravabex.rayvannymusic"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; when the service has no playlist
        // at all, the new one is handed over with no index carried.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.sync();
                // When the service's playlist still matches the activity's current one, index
                // carry-over is skipped. Otherwise the service must be on the same playlist as
                // newPlaylist, or the method returns and the service keeps its own.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by URL. Example: service index -1 with its current item
                    // at position 5 of newPlaylist gives index 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows and saved state show the right play
                // or pause status.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The error count is reset with every handover so old failures do not count against
            // the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Called from onCreate with -1 and later from onToolbarSwatchReady with the swatch's text
     * colour.
     */
    private void applyThemeColors(int toolbarTextColor) {

        // indicatorColor needs to support both enabled and disabled states for shuffle and repeat mode
        // buttons. So we start with the toolbar text color.
        //
        // If there is no color provided, at least we have a toolbar theme. We can use that color
        // and adjust it for primary or accent color extraction.

        if (toolbarTextColor == -1) {
            // Without a toolbar theme attribute, textColor keeps its current value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = toolbarTextColor;
        }

        // Start with text color from above.
        indicatorColor = textColor;

        // If we found a toolbar theme, we can adjust the start color to get the two colors we like.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Derives the dimmer colour from textColor within the toolbar theme; with no theme both
        // colours stay equal.
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // Play, pause, previous, next, the title and both times take textColor; only the shuffle
        // and repeat indicators take indicatorColor, which the two indicator updaters later change
        // per mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * ringtoneType here is a RingtoneManager constant, not the request type 1 to 3; getSetTypeName
     * throws IllegalArgumentException for any other value on the paths that use it.
     */
    private void setRingtoneFromMenu(int position, int ringtoneType) {

        // Do not allow changing sounds while not on external storage.
        String storageState = Environment.getExternalStorageState();
        // The checks run in order: mounted storage, a playlist, a valid index, not a live stream,
        // and telephony for ringtones; each failure ends with its own toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony may still set notification and alarm sounds,
                        // only ringtones are refused.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work runs in SetRingtoneService with the item, the playlist's
                            // folder and the type; its answer is broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Without a bound service only the current index moves; nothing is played.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set on the activity playlist before it is handed over, so the service
            // starts from the chosen track.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter; a null adapter or item means no play request is sent.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                // Starting the service, not only binding it, keeps playback going after the
                // activity unbinds in onStop.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the view reference makes updateServiceState's trackTitleView == null
                // test true, so the new track's now-playing text is written.
                trackTitleView = null;
                // Binding with the play intent reconnects when the service was unbound; otherwise
                // the controls refresh at once.
                if (!serviceBound) {
                    this.serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }

        }
    }

    /**
     * Returns "audio_event", the lower-cased activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the playlist index as its item id and the action as its group id, which is
     * how onContextItemSelected decodes it. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int audioIndex) {
        if (playlist != null && playlist.isValidIndex(audioIndex)) {
            AudioItem item = playlist.getItem(audioIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TAG_TRACK_INFO, audioIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony; notification, alarm and share
            // follow their enable flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, audioIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, audioIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, audioIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, audioIndex, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries; their groups are the cases 11-19 of onContextItemSelected.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && CacheSettings.isEnabled()) {
                menu.add(11, audioIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, audioIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, audioIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, audioIndex, 0, R.string.audio_context_menu_delete_download);
            }
            // Play, pause, stop and restart are added for every valid row; pause, stop and restart
            // act only when that row is the service's current track.
            menu.add(14, audioIndex, 0, R.string.audio_context_menu_play);
            menu.add(16, audioIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, audioIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, audioIndex, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toast texts; other values throw.
     */
    private String getSetTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so it still goes into the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Unlike onCreate, the expander gets no resource arrays here; the manager receives their ids
     * as extras instead. The result arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING,
     * and both hide the refresh progress again.
     */
    private void expandPlaylist() {
        // Start the playlist manager service to expand the playlist
        Intent intent = new Intent("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548189_PlaylistManager.class);

        // The playlist is built here and passed through the manager's static setCurrentPlaylist before
        // the service starts, so the manager has it when the EXPAND intent arrives. The name,
        // the resource arrays and the file name must match those in onCreate and loadPlaylist.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio548189/playlist_990684_683406_548189";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio548189_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The four resource arrays give the files, titles, descriptions and types, matching the
        // ones onCreate reads when it builds the playlist directly.
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548189_track_files);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548189_track_titles);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548189_track_descriptions);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548189_track_types);

        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548189_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist.
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show refresh progress
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use with this activity as click and context-menu listener;
     * later calls only swap the playlist into the existing adapter.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter viewAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548189);
            recyclerView.setAdapter(viewAdapter);
        } else {
            PlaylistAdapter viewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (viewAdapter != null) {
                viewAdapter.setPlaylist(playlist);
            }
        }

        // The list position is read from the activity's own preferences, where savePlaybackState
        // writes "listIndex", not from the shared mode preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int audioIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(audioIndex);
            }
        }

        // Start a requested track if the service is idle, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on another playlist; playback
                // in progress, or a pause on this playlist, is never interrupted. autoPlayTrack is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track and nothing pending, the method ends here.
                if (!autoPlayPending) return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to "OFF" when nothing is saved; RepeatMode.valueOf throws
     * IllegalArgumentException for an unknown name. The playlist and service fallbacks apply only
     * when no preferences are returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatRawValue = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatRawValue);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with "SEQUENTIAL" as the default and the playlist's or
     * service's mode as fallbacks.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleRawValue = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(shuffleRawValue);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves nothing until the layout manager exists. Only the list position is used back by
     * refreshPlaylistAdapter; player state and current track are written beside it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with no row fully visible, is stored as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
        return playing;
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as having phone service; a device reporting
     * PHONE_TYPE_NONE does not.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = (manager != null) ? manager.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
        return (manager == null || phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Until onCreateOptionsMenu has supplied the refresh item, startProgressWhenReady records the
     * request, and onCreateOptionsMenu calls back here once the item exists. The flag is also
     * saved with the instance state.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Sets the bar to 0 and the label to 0:00 after a stop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always clears startProgressWhenReady, so a deferred start is not replayed.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again each time because onStop clears the reference. With the
     * service on this playlist the bar is enabled and filled; otherwise every control is reset and
     * the title shows no_track.
     */
    private void updateServiceState() {

        // If music is playing, setup the controller.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Nothing is updated until the controller pane with its seek bar exists.
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only read once the service reports prepared; before
                // that the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view yet, no text, or the
                    // no_track text, so a title set from a broadcast, including an error message,
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-a-second refresh loop only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; it seeks only for user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Rows are redrawn so no row keeps showing a playing state after the service moves
                // to another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static field before the SAVE intent, using the
     * file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.action.SAVE", null, this,
                Audio548189_PlaylistManager.class);
        intent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548189_playlist.json");
        Audio548189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void showCurrentTimeView() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators take the preference values, which may differ from a playlist's own fields
     * until the next mode change.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns the activity title string for the analytics hooks of the base class.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548189_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent screen is reachable only when the theme checker matches "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.matches(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * The bar's progress uses the same units as the service's getPosition and getDuration, so a
     * drag maps straight to seekTo.
     */
    private final class SeekBarChangeListener
            implements
            SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    // Drags move the label in any case, but only seek when the service holds this
                    // playlist.
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * After the write-settings screen, a grant continues into requestRingtonePermission with the
     * stored type and position, while a refusal clears them. Other request codes go to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    // Both values must still be set; a missing one means the request was already
                    // dropped.
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestRingtonePermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controller buttons and the two indicators. Shuffle toggles between SEQUENTIAL
     * and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewID = view.getId();
        if (viewID == R.id.play) {
            // Play hands the activity's playlist to the service every time and asks for its
            // current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewID == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewID == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewID == R.id.prev) {
            // Update the playlist before advancing.
            if (isPlayingPlaylist()) {
                // With the service on this playlist it moves the track itself; otherwise only the
                // activity's current index moves and the rows are redrawn.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewID == R.id.next) {
            // Update the playlist before advancing.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewID == R.id.indicator_shuffle) {
            PlaylistMode newMode;
            // Example: stored SEQUENTIAL becomes SHUFFLE with the "shuffle is on" toast; any other
            // stored mode becomes SEQUENTIAL.
            if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                newMode = PlaylistMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            } else {
                newMode = PlaylistMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            String description;
            // Example: stored ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    description = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, description);
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    description = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, description);
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    description = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, description);
                    break;
            }
        }
    }

    /**
     * Decodes the row index from the item id and the action from the group id; an index of -1 or
     * an unknown group falls through to the base class.
     */
    @SuppressWarnings("unused")
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int audioIndex = item.getItemId();

        // Because context menus can be un-moded and form several different places,
        // use the group identifier to determine which context menu item was selected.
        if (audioIndex != -1) {
            int groupId = item.getGroupId();
            // Only stores the item and shows the progress dialog; onPrepareDialog reads
            // pendingTrackItem and starts the matching metadata task.
            if (groupId == MENU_TAG_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null) {
                        boolean liveAudio = audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; storage permission is asked
                        // afterwards, either here or after the settings screen.
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_TYPE_RINGTONE, audioIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, audioIndex);
                        }
                    }
                    return true;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_TYPE_NOTIFICATION, audioIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, audioIndex);
                        }
                    }
                    return true;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_TYPE_ALARM, audioIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, audioIndex);
                        }
                    }
                    return true;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // The share text comes from getListeningText; the accent colour's name is
                        // used only when that text is empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(audioIndex);
                            if (audioItem != null) {
                                String info = getListeningText(audioItem);
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to,
                                            AccentColors.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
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
                    return true;
                case 11: {
                    // Download the track and play it when the download is done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). With flags 0, an existing PendingIntent for the
                            // same code and an equal intent would be returned with its old extras.
                            int requestCode = IdGenerator.next();
                            // Two PendingIntents are built: one that plays the track through
                            // AudioService with the playlist id, manager prefix and title, and one
                            // that reloads the saved playlist file, attached as an extra so the
                            // playback request can get at the playlist.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dravabex.rayvannymusic.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", audioIndex);
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio548189_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dravabex.rayvannymusic.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio548189_PlaylistManager.createLoadIntent(this,
                                    "Audio548189_playlist.json");
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a play PendingIntent the download is not queued and a toast
                            // is shown instead.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound the download is queued directly with
                            // the play intent; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case 12: {
                    // Download the track.
                    if (playlist != null) {
                        // Plain download without playback: direct start when bound, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false; live streams and items that cannot
                        // be cached are skipped.
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url);
                                return true;
                            }
                            Intent intent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                }
                // Group 15 is handled like 14, though onCreateItemContextMenu adds only 14.
                case 14:
                case 15: {
                    // Play the track.
                    playTrackAt(audioIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause the current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service holds; they reset the error count and auto-play
                        // first.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    // Stop the current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                }
                case 18: {
                    // Reset the track progress.
                    if (audioService != null && playlist != null) {
                        // Restart seeks to 0 when the row is playing in the service and resets the
                        // stored progress under the track key; for other rows only the stored
                        // progress is reset, which needs the cache service.
                        boolean processed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackKey(audioIndex), 0);
                            }
                            processed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackKey(audioIndex), 0);
                            processed = true;
                        }
                        // Rows are redrawn only when some progress was reset, so their progress
                        // display updates.
                        if (processed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent with the track URL goes to the service.
                                audioCacheService.deleteCachedFile(audioItem.url);
                                return true;
                            }
                            Intent intent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controller, wires the buttons and list, restores saved state, reads the
     * auto-play extra and then gets a playlist: loaded through the manager when expandable, built
     * from resources at once otherwise, or left to a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title. The base class requires this.
        setToolbarTitle(R.string.Audio548189_activity_title);

        // Use a ViewStub for the music controller pane.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controller pane is inflated only when its stub is still present.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which is what
            // onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout is assumed to have the recycler; several methods use recyclerView without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a colour still at -1 is replaced with the default.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // Set when the saved state shows the info dialog was open or a fetch was pending; it
        // forces a fresh playlist load below.
        boolean metaMayBeLoading = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            metaMayBeLoading = showingTrackInfo;

            // The key must match the one onSaveInstanceState writes.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                metaMayBeLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these lets onCreateOptionsMenu keep the refresh item and replay a deferred
            // progress indicator after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh create, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no new request is made here.
        if (!Audio548189_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio548189_track_types, R.array.Audio548189_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: a restore with the info dialog open passes 0; a plain start passes
                // 86400000 ms, one day.
                long maxAgeMillis = (!showingTrackInfo && !metaMayBeLoading) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Start a new playlist.
                PlaylistExpander expander = new PlaylistExpander(this);
                // Name, mode order and id must match expandPlaylist so both builds count as the
                // same playlist.
                expander.name = "Audio548189/playlist_990684_683406_548189";
                expander = expander.fromResources(this, R.array.Audio548189_track_files,
                        R.array.Audio548189_track_titles,
                        R.array.Audio548189_track_descriptions,
                        R.array.Audio548189_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // Built playlists go straight to the adapter; loaded ones arrive later through
                // PlaylistManagerReceiver.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh create sets these; after a restore the saved values are kept.
            if (savedInstanceState == null) {
                // Try to set the needRefreshAction flag in anticipation of the onCreateOptionsMenu() call.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio548189_track_types, R.array.Audio548189_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion shows the refresh progress at once, or defers it until the menu
            // exists.
            if (Audio548189_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // When the user presses volume controls, control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the activity is created.
        WindowManager mgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog.
     */
    @SuppressWarnings("unused")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so a later request builds it
                // again; with no task running, cancelling only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later state save does not
                        // rebuild the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return alertBuilder.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the share action on the bar or removes it, and keeps the refresh item only when
     * needRefreshAction is set, replaying a deferred progress request once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the track-info fetch and the blinker before the activity goes, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkHelper.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items set processed to false, so the base class also receives them; repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        boolean processed = false;

        PlaylistMode shuffleMode;
        RepeatMode repeatMode;

        switch (itemID) {
            case R.id.goto_current_track:
                // Scrolling needs the service on this playlist and a valid current index;
                // otherwise a toast says there is no current track.
                if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistAdapter can restore it after
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share:
                String info = "";
                // A prepared service supplies the now-playing text plus the item URL when it can
                // be shared, even if the service is on another playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service the activity's current item is used when there is
                    // one.
                    info = getListeningText(playlist.getCurrentItem());
                }
                // Empty text falls back to the accent colour's name inside the listening_to
                // string.
                if (info.length() == 0) {
                    info = getString(R.string.listening_to,
                            AccentColors.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
        }

        // Unhandled items and the shuffle items go on to the base class.
        return processed ? true : (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, shoutcast and description rows is
     * shown only when its text is non-empty. For the progress dialog, the fetch for
     * pendingTrackItem is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows track_has_no_title.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post, and only
                        // when a description is shown.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // The task is chosen by item type: live streams get StreamStatusTask, assets
            // AssetMetadataTask and other items StreamMetadataTask. Each callback gets this
            // activity and the item.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URL matches lastFailedUrl is not fetched again, and empty
                    // info is shown at once.
                    if (isNewHtml(audioItem.url)) {
                        // pendingTrackItem is set again before the task starts so a state save
                        // during the fetch records it.
                        pendingTrackItem = audioItem;
                        Audio548189TrackResultCallback listener = new Audio548189TrackResultCallback(this, audioItem);
                        StreamStatusTask task = new StreamStatusTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.url });
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    Audio548189TrackInfoCallback listener = new Audio548189TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String filePath = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. Example: folder "a" and url "b.mp3" open "a/b.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the request is cleared and a
                            // fallback runnable is posted to the handler instead.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio548189TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.url });
                    }
                }
            } else {
                if (handler != null) {
                    // With no item to fetch, a runnable that reports missing info is posted.
                    handler.post(new Audio548189TrackInfoUnavailable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries from the stored modes each time the menu is prepared; an
     * unmatched repeat mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedItemID;
        MenuItem item;
        PlaylistMode shuffleMode;
        RepeatMode repeatMode;

        // Check the proper sub-menu item.
        // Shuffle
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();
                checkedItemID = (shuffleMode == PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(checkedItemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = getRepeatMode();
                checkedItemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemID = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(checkedItemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type from requestRingtonePermission; a grant sets the sound
     * for the stored position, and a refusal only clears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, granted or not.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists only: an EXPANDED status expands again and a SAVED status loads the
     * file with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio548189_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names mirror those read in onCreate; the info dialog's scroll position is taken from its
     * live view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Written even when null, so a restore replaces any older value.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services only when neither a binding nor a connection exists, registers the three
     * local receivers once and refreshes the controls. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;
            // The audio service is bound with a START action intent carrying player type 0.
            Intent intent = new Intent("com.dravabex.rayvannymusic.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same guard, so it is bound together with the audio
            // service.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dravabex.rayvannymusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dravabex.rayvannymusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the services connect, so it shows the reset state until onServiceConnected
        // refreshes it.
        updateServiceState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds and unregisters, and drops view references that updateServiceState and
     * setTrackTitle look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio548189_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even a connection that is still pending, then clears both flags so onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a stopped activity does not replay a stale
        // progress request.
        hideRefreshProgress();
    }

    /**
     * A colour of -1 leaves the pane's background unchanged; the text colour is still passed on,
     * and -1 there means theme derivation.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {

        // Update the colors for the controller pane.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from AudioService to the controller and redraws rows on state
     * changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaybackState newState = null;
            String nowPlayingText;
            int position;

            // If the music activity is playing another playlist, leave it alone.
            if (!isPlayingPlaylist()) {
                // Broadcasts about another playlist are ignored so this controller is not
                // overwritten.
                return;
            }

            if ("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dravabex.rayvannymusic.extra.STATE");
                intent.getIntExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; PlaybackState.valueOf throws for a null or
                // unknown value.
                newState = PlaybackState.valueOf(value);
                switch (newState) {
                    // Preparing shows the pause button before sound starts and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through updateServiceState, which restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the progress and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and label without waiting for the progress
                    // loop.
                    position = intent.getIntExtra("com.dravabex.rayvannymusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.dravabex.rayvannymusic.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Example: with the service stopped and the title showing a track name,
                    // incoming text is replaced by an empty string; null or empty text becomes
                    // no_track.
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore for this class
            } else if ("com.dravabex.rayvannymusic.broadcast.ERROR".equals(action)) {
                // Show the error in place of the track title.
                String errorInfo = intent.getStringExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE");
                // Error text replaces the title; updateServiceState keeps it because it only
                // overwrites empty or no_track titles.
                if (errorInfo != null) {
                    setTrackTitle(errorInfo);
                }
            }
        }
    }

    /**
     * Runs off the main thread, reading the activity's playlist and both services through the
     * activity field, and returns whether any cache record changed so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio548189 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Determine if cache filesystem is currently available.
                boolean cacheOK = CacheSettings.isEnabled();

                // Determine whether to automatically queue songs for download.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Update all items in the playlist, as necessary.
                if (activity.audioService != null) {
                    // activityPlaylist is true when the service holds this playlist.
                    boolean activityPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentTrack is only used together with activityPlaylist.
                    AudioItem currentItem = activityPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Get the cache information for all files in the playlist. Clear flags if necessary.
                    tracks_loop:
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

                            // Only tracks the cache service already knows about are examined.
                            if (activity.audioCacheService.isTracked(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                // A pinned item whose file is missing, or whose cache is disabled,
                                // loses the pin. An unpinned DOWNLOADED item is pinned when its
                                // file exists and reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    // A pinned item whose cached file is missing loses its pinned flag.
                                    if (!(cacheOK && activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setCached(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // The item was downloaded and the pinned flag was not set.
                                    // Check that the file is still there.
                                    boolean fileCached = cacheOK && activity.isCachedFile(cacheItem.path);
                                    if (fileCached) {
                                        activity.audioCacheService.setCached(filePath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filePath, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads when auto-download is on; mark stale playing items stopped.
                                CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks start downloading, skipping
                                // live streams and items that cannot be cached. Otherwise PLAYING
                                // or STREAMING records for tracks the service is not on become
                                // STOPPED.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.url);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                        (!activityPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(filePath, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Record the playback state of the track the service is on.
                            if (activityPlaylist && isCurrentTrack) {
                                CacheState state;
                                // The service's current track is marked STREAMING, PLAYING or
                                // PAUSED; when it is none of these, no status is written for it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                } else {
                                    continue tracks_loop;
                                }
                                activity.audioCacheService.setStatus(filePath, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; play-state records
                    // are left alone.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.url;

                            if (activity.audioCacheService.isTracked(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.downloaded) {
                                    if (cacheOK && activity.isCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // The item was downloaded and the pinned flag was not set.
                                    // Check that the file is still there.
                                    boolean fileCached = cacheOK && activity.isCachedFile(cacheItem.path);
                                    if (fileCached) {
                                        activity.audioCacheService.setCached(filePath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filePath, CacheState.NONE);
                                    }
                                }
                                // Reached only after the pin or status was changed above, since
                                // the unchanged cases continue earlier.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the task is a raw AsyncTask returning Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean)obj).booleanValue();
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes finished playlists from the manager's static field, applies the stored modes, syncs
     * the service and redraws; it also starts an expansion when loading failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay;

            if ("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                autoPlay = true;
                // autoPlay stays true only with a bound service that has no playlist or the same
                // one as the current activity playlist, checked before that playlist is replaced
                // below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = false;
                }

                RepeatMode activityRepeatMode = getRepeatMode();
                PlaylistMode activityMode = getShuffleMode();

                // Setup the activity Playlist with the repeat mode and shuffle mode, first.
                Playlist loadedPlaylist = Audio548189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the activity's, and the stored repeat and
                    // shuffle modes override whatever it carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = activityRepeatMode;
                    playlist.playlistMode = activityMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Writes the playlist back so the file holds the modes just applied.
                    savePlaylist();

                    // The autoPlay branch gives the service the loaded playlist even after
                    // syncServicePlaylist, and resets its error count.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Refreshes the controls and resumes blinking when the service is paused on
                    // this playlist.
                    updateServiceState();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist could not be loaded, so expand it instead.
                expandPlaylist();

            } else if ("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asked for.
                autoPlay = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = false;
                }

                RepeatMode activityRepeatMode = getRepeatMode();
                PlaylistMode activityMode = getShuffleMode();

                // Setup the activity Playlist with the repeat mode and shuffle mode, first.
                Playlist loadedPlaylist = Audio548189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = activityRepeatMode;
                    playlist.playlistMode = activityMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh progress is hidden even when no playlist was delivered.
                hideRefreshProgress();

            } else if ("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved
            } else if ("com.dravabex.rayvannymusic.Audio548189.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; PlaylistStatus.valueOf throws for an unknown
                // name.
                String state = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error hides the refresh progress; save and load errors
                        // are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Recognises the two SetRingtoneService actions but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dravabex.rayvannymusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
