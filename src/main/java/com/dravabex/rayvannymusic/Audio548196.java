/*
 * Shows a track list with playback controls and drives a bound AudioService through play, pause,
 * stop, previous and next intents, reading its state back to update the seek bar, times, title and
 * buttons. The playlist comes straight from resource arrays or from Audio548196_PlaylistManager,
 * which passes it through a static slot and answers with local broadcasts to
 * PlaylistManagerReceiver; service changes arrive through AudioServiceReceiver. onStart binds the
 * audio and cache services and registers receivers, and onStop saves, cancels CacheSyncTask,
 * unbinds and unregisters, so the two must stay paired. A per-track context menu covers track
 * info, ringtone, notification and alarm sounds, sharing and downloads.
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
import com.dravabex.rayvannymusic.Playlist.PlaylistMode;
import com.dravabex.rayvannymusic.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for the PlaylistAdapter, so each of these callbacks lands in a method
 * of this class.
 */
public class Audio548196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

    // Constants
    private static final int MENU_ITEM_TRACK_INFO = 6;
    /**
     * MENU_ITEM_* values are used as context menu group ids, while the item id carries the track
     * index (see onCreateItemContextMenu and onContextItemSelected). So they only have to differ from
     * each other, not from the DIALOG_* or PERMISSION_* numbers.
     */
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION = 2;
    private static final int MENU_ITEM_SET_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_CACHE_DOWNLOAD = 12;
    private static final int MENU_ITEM_CACHE_CANCEL = 13;
    private static final int MENU_ITEM_PLAY_FROM_BEGINNING = 14;
    private static final int MENU_ITEM_PLAY_FROM_CACHE = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESTART = 18;
    private static final int MENU_ITEM_CACHE_DELETE = 19;
    /**
     * Ids for the managed dialogs: showDialog hands them to onCreateDialog to build the dialog
     * once and to onPrepareDialog to fill it each time it is shown, and removeDialog drops the
     * cached instance.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Each PERMISSION_TO_* value serves both as the pending ringtone kind and as the request code
     * of the storage permission request, so onRequestPermissionsResult can tell from the code
     * alone which RingtoneManager type to apply.
     */
    private static final int PERMISSION_TO_SET_RINGTONE = 1;
    private static final int PERMISSION_TO_SET_NOTIFICATION = 2;
    private static final int PERMISSION_TO_SET_ALARM = 3;
    /**
     * Request code for the system screen that grants the write-settings permission;
     * onActivityResult matches on it to resume a pending ringtone request.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;
    private static boolean enabled = true;
    /**
     * A single shared ThemeChecker serves every instance; isParentReachable asks it whether the
     * current theme matches "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Starts at -1 and is replaced in onCreate by AccentColors.getDefault; its name then serves as
     * the fallback text when there is nothing else to share.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing, and is
     * saved across recreation. Several places compare it with the no_track string to decide
     * whether a real title is already showing.
     */
    private String statusText;
    /**
     * The pending type and track survive the asynchronous permission dialogs and the
     * write-settings screen; -1 in either means no request is waiting, and the flows reset both to
     * -1 when they finish or are declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created afresh each time the cache service connects and cancelled in onStop, so a stale task
     * does not keep reconciling after the activity is stopped.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to load or
     * expand; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, onServiceConnected or refreshPlaylistAdapter starts track 0, whichever gets to run
     * with both a playlist and a service; both clear it afterwards so playback starts once.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action once the options menu is built. showRefreshProgress sets
     * startProgressWhenReady instead when the item does not exist yet, and onCreateOptionsMenu
     * then shows the spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The activity's own playlist. When the service already holds the same playlist,
     * onServiceConnected swaps this reference for the service's instance so the current index and
     * order changes are shared by both.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated shuffle or repeat taps replace the
     * message instead of queueing new toasts.
     */
    private Toast toast = null;
    private int activeColor = -536870913; // -536870913 = not set
    private int inactiveColor = -536870913; // -536870913 = not set
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart checks it to
     * avoid binding twice, and onStop unbinds when it is set even if onServiceConnected has not
     * run yet.
     */
    private boolean serviceRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * background callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means no automatic start, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. On connect the activity takes the service instance,
     * refreshes the controls, reconciles its playlist with the service's and runs any pending
     * automatic start.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef yields the service; the code
            // after this checks audioService for null before relying on it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            // A paused service on this playlist means the current time should blink, the same
            // state the Paused broadcast sets up.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // With an empty service playlist the activity hands over its own; with the same
            // playlist it adopts the service instance and tells the adapter; with a different
            // playlist the service keeps playing its own. Auto play is switched off in the service
            // in the first two cases, so only the activity's own request below starts playback.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    // use the service playlist instance from now on
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist); // inform adapter
                    }
                }
                // A pending auto-play wins over autoPlayPending, and both are cleared so a later
                // reconnect does not start playback again.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, which may differ from the
            // service's current modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference, and methods that
            // check audioService for null still find it set.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Binding callbacks for AudioCacheService; on connect the cache records are prepared and
     * CacheSyncTask is started to compare them with this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The service is pointed at the shared record file first and then given this
            // activity's own file name through mergeAndDeleteCache; the sync task starts only
            // after both calls, so it reads the records as they stand after them.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio548196_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio548196.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Only the flag and session are cleared; cacheService keeps its reference, so later
            // menu actions may still call it.
            cacheSession = null;
        }
    };
    private boolean serviceBound;
    /**
     * Each run flips currentTimeView between visible and invisible. It is started when playback
     * pauses and stopped by stopBlinking, which leaves the view visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service and reposts itself after 1000 ms
     * only while the service is playing, so the chain ends by itself once playback pauses or
     * stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null && seekBar != null)
            {
                // getPosition returns -1 when there is no position; the time then reads 0:00.
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The texts of the track-info dialog, kept in fields so onSaveInstanceState can store them and
     * onCreate can restore them for a dialog that is shown again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to start the lookup, and
     * cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml to skip a live-stream lookup; volatile so a value written on another
     * thread is seen by the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel clear it, and it is saved
     * so a recreated activity knows to fill the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Always yields "audio_event", the type name lower-cased plus a suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents; previous and next go to the service only while it plays this playlist and otherwise
     * just move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    // Play hands the activity's playlist to the service first, so the index below
                    // refers to it; the index is the local current track, or 0 without a playlist.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.prev)
            {
                // When the service plays another playlist or none, only the local current index
                // moves and the list is redrawn to mark it, so the next Play starts there.
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by a toast.
                PlaylistMode playlistMode = getShuffleMode();
                if(playlistMode == PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the share text for a track: the title, followed in brackets by whichever of artist,
     * album and year are present, then the url when it is shareable. Without a title the url alone
     * is used. The result is formatted into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        // With a null item, or one with neither title nor url, the text stays empty and only the
        // empty string is formatted into listening_to.
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example title "Song", no artist, album "Live" and no year give "Song
                // (Live)"; with artist "Band" as well it becomes "Song (Band, Live)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details += artist;
                        if(hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        details += album;
                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }
                // A shareable url is appended after a space, so "Song (Live)" becomes "Song (Live)
                // " followed by the url.
                if(item.hasShareableUrl())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String url = item.url;
                if(url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a ringtone, notification or alarm sound once write-settings access
     * is known. ringtoneType is one of the PERMISSION_TO_* values. It stores the request as
     * pending, and if storage permission is missing it asks for it, possibly after a rationale
     * dialog; otherwise it applies the sound at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
    {
        // Saving the sound file requires external storage permission
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the platform reports that the user declined
            // before; OK then asks again, and Cancel or back discards the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch(i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending PERMISSION_TO_* value, so
                                // onRequestPermissionsResult can pick the matching RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Audio548196.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            // The negative button shares this listener (see showConfirmDialog), so
                            // Cancel lands here and drops the pending request.
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
            }
            else
            {
                // Without a rationale the request goes out directly, again with the
                // PERMISSION_TO_* value as its code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Maps the PERMISSION_TO_* value onto the RingtoneManager type that
            // setRingtoneFromItem and SetRingtoneService expect.
            switch(ringtoneType)
            {
                case PERMISSION_TO_SET_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_TO_SET_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TO_SET_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; maxAge is passed in
     * milliseconds. The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.LOAD", null, this, Audio548196_PlaylistManager.class);
        loadIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548196_playlist.json");
        loadIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives a lookup result, possibly from a background callback, and posts the UI work to the
     * main thread. There the progress dialog is removed, the dialog fields are filled from the
     * result and the item, and the track-info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        // Cleared right away so a cancel of the progress dialog no longer finds a task to stop.
        trackInfoTask = null;
        trackInfoItem = null;
        if(mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio548196.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The result counts as data unless it is null or equal, by reference, to the
                    // value TrackResult.empty() returns.
                    if(result != null && result != TrackResult.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title from the result is placed under the item title
                        // after a blank line.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        // The status line reads online when status is nonzero and offline when it
                        // is 0, followed by the listener counts and the bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // Called by the track-info helpers (Audio548196TrackResultCallback, TrackInfoMetadataCallback,
    // TrackInfoErrorRunnable).
    static void handleTrackResult(Audio548196 owner, AudioItem item, TrackResult result)
    {
        owner.showTrackInfo(item, result);
    }

    /**
     * The static helpers give the track-info callback classes access to this activity's private
     * fields; this one only forgets the running task.
     */
    static void finishTrackInfoRequest(Audio548196 owner)
    {
        owner.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio548196 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    static void clearPendingTrackItem(Audio548196 owner)
    {
        owner.trackInfoItem = null;
    }

    /**
     * SHUFFLE only retints the icon in activeColor and keeps the drawable; SEQUENTIAL and any
     * other value reset the shuffle icon and tint it inactiveColor.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            switch(playlistMode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows toastText when it is non-empty.
     * Switching to SEQUENTIAL only sets the mode field; neither playlist is reordered here.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String toastText)
    {
        if(playlist != null)
        {
            playlist.playlistMode = playlistMode;
            // The local list is reshuffled and the adapter redrawn at once so the rows follow the
            // new order.
            if(playlistMode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
                if(recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        // The service playlist may be the same object as the local one after onServiceConnected
        // adopts it; the order check below then keeps it from being shuffled a second time.
        Playlist servicePlaylist = null;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistMode;
            if(playlistMode == PlaylistMode.SHUFFLE)
            {
                // only shuffle the service playlist if its order differs from the local one
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        // commit writes synchronously, so getShuffleMode reads the new value straight after this
        // call.
        SharedPreferences settings = getPrefs();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so changes made from the options menu show no toast.
        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, ALL_TRACKS the plain icon in activeColor; any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, redraws the indicator, stores
     * the mode under REPEAT_MODE and shows toastText when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons report to onOkClick, which tells them apart by the which argument; back or a
     * touch outside goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClick)
                .setNegativeButton(android.R.string.cancel, onOkClick)
                .setOnCancelListener(onCancel)   // respond to back key or cancel outside dialog
                .create()
                .show();
    }

    /**
     * Pause shows only when isPlaying is true and the service is on this playlist; otherwise Play
     * shows. The buttons are looked up lazily because onStop and layout changes can leave the
     * fields null.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if(isPlaying && isPlayingCurrentPlaylist())
        {
            if(playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if(playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if(pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if(pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if(playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if(pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if(pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null is never new; any other url counts as new unless it equals lastFailedUrl.
     */
    private boolean isNewHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastFailedUrl);
    }

    /**
     * The view is looked up on first use and cached; without it the call does nothing.
     */
    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The analytics title is the activity's title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio548196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Empty or null messages are ignored; otherwise the one shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Keeps the request as pending and asks the user to open the system screen that grants
     * write-settings access to this package. The result returns through onActivityResult with
     * MANAGE_WRITE_SETTINGS, which resumes setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch(i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: uri makes the settings screen open on this app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dravabex.rayvannymusic"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                        break;
                    // Cancel shares this listener, so declining drops the pending request just as
                    // back does below.
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        });
    }

    /**
     * -1 means take the primary colour of the toolbar
     * theme's palette; if no toolbar theme resolves, activeColor keeps its previous value.
     * Playback controls and times get activeColor. Shuffle and repeat start with inactiveColor,
     * which is activeColor tinted by the palette, or equal to it without a toolbar theme.
     */
    private void applyThemeColors(int toolbarTextColor)
    {
        // With -1 the primary colour of the toolbar theme becomes activeColor; any other value is
        // used as given.
        if(toolbarTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = toolbarTextColor;
        }
        inactiveColor = activeColor;
        // The toolbar theme is resolved again here so inactiveColor can be derived from
        // activeColor in that theme's context.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, title, current time, previous, next and total time take activeColor; the
        // shuffle and repeat indicators take inactiveColor until updateShuffleIndicator or
        // updateRepeatIndicator recolours them.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationTime = (TextView)findViewById(R.id.time_total);
        if(durationTime != null)
        {
            durationTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has
     * telephony; each failure shows its own toast. When all pass, SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The folder travels with the item, presumably so the service can locate
                        // an asset path relative to the playlist folder, as onPrepareDialog does.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes trackIndex current in the local playlist and, when the adapter has an item there and
     * the service is known, hands the playlist to the service and sends a play intent for that
     * index. Without an adapter item or a service only the local index changes.
     */
    private void playTrackAt(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter's playlist, so the adapter must already be attached;
        // refreshPlaylistAdapter attaches it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view lets refreshPlayerUi replace the old title with the
            // new now-playing text.
            trackTitleView = null;
            // The service may have been started but not bound yet; binding with the play intent
            // makes onServiceConnected refresh the controls, and otherwise they are refreshed at
            // once.
            if(!serviceBound)
            {
                serviceRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looked up on first use and cached; the blinker and stopBlinking use the same cached view.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Accepts the three RingtoneManager types and throws IllegalArgumentException for anything
     * else; callers pass the type they handed to setRingtoneFromItem.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated before the view lookup, so it holds the intended title even while the
     * controls are not inflated.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a fresh playlist shell through the manager's static slot, then asks the manager
     * service to fill it from the track resource arrays and save it to the playlist file. The
     * spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548196_PlaylistManager.class);
        // The shell carries the stored shuffle and repeat modes and this class name as its id, so
        // isSamePlaylist can later match it to the service's playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio548196/playlist_990684_683406_548196";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The static slot must be filled before the intent is sent, because the manager reads it
        // when it handles EXPAND.
        Audio548196_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548196_track_files);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548196_track_titles);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548196_track_descriptions);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548196_track_types);
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548196_playlist.json");
        expandIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Attaches a PlaylistAdapter on first use and otherwise gives the existing adapter the current
     * playlist, scrolls to the row saved by savePlaybackState, then runs a pending automatic
     * start.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548196));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex comes from getPreferences, the activity's own file, which
            // savePlaybackState writes in onPause; 0 when nothing was saved.
            SharedPreferences settings = getPreferences(0);
            if(settings != null)
            {
                int listIndex = settings.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // An automatic start needs both a playlist and a service; until then the flags stay
            // set and onServiceConnected handles them.
            if(playlist != null && audioService != null)
            {
                if(autoPlayTrack >= 0)
                {
                    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Playback is started only when the service is stopped, or paused on a
                    // different playlist, so a paused track of this playlist is not restarted. The
                    // flags are cleared either way.
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Shuffle and repeat live in this named file rather than in the activity's getPreferences
     * file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException when the
     * stored text is not a RepeatMode name. The playlist, service and OFF fallbacks apply only
     * when getPrefs returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if(settings != null)
        {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws on an unknown stored name, and
     * the fallbacks below apply only when getPrefs returns null.
     */
    private PlaylistMode getShuffleMode()
    {
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getPrefs();
        if(settings != null)
        {
            playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if(playlistMode == null)
        {
            if(playlist != null)
            {
                playlistMode = playlist.playlistMode;
            }
            else if(audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current track, in the activity's own preferences. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if(settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist matches them;
     * the adapters, buttons and broadcasts use this to tell whether the service is playing this
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isCurrentPlaylist = false;
        if(audioService != null && playlist != null)
        {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrentPlaylist;
    }

    /**
     * From API 23 writing system settings needs a grant from the settings screen; earlier versions
     * report true.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a telephony manager is treated as having telephony; only PHONE_TYPE_NONE
     * counts as none, which hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress view when the item exists; otherwise remembers the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered request, so a later menu rebuild
     * does not show the spinner again.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the whole player bar. Without a service or while it plays another playlist, the bar
     * is reset to no track; otherwise the seek range, position, total time and title come from the
     * service, the progress poll is restarted while playing, and a seek listener is attached.
     */
    private void refreshPlayerUi()
    {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // The list is redrawn too, so rows that marked this playlist's track as playing lose
            // that mark.
            if(audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // the service is playing this activity's playlist
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // An existing title is kept unless none is shown yet or it is the no_track
                    // text, so an error message or a newer now-playing text is not overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means unknown and shows as 0:00; for example a duration of
                    // 125000 is formatted by TimeFormat as the total time.
                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Polling starts only while playing; when paused, the position stays where it
                    // was drawn.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; progress set by code also fires this
                        // callback and must not loop back into the service.
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                if(isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks the manager
     * service to write it to the playlist file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.action.SAVE", null, this, Audio548196_PlaylistManager.class);
        saveIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548196_playlist.json");
        // The slot is filled before the intent is sent, since the manager reads it when handling
        // SAVE.
        Audio548196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Nothing happens until the current-time view has been looked up; when it has, the view is
     * left visible.
     */
    private void stopBlinking()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a newly loaded or expanded playlist to the service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing changes when there is no service or no new playlist; a service without a
        // playlist simply receives the new one.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.sync();
                // When the service's playlist differs from the local one but is the same logical
                // playlist as the new list, the current track is carried over; a service playing
                // an unrelated playlist is left untouched by the early return.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service playlist's current index does not point at the service's
                    // current item, the new list is searched for that item, first by identity of
                    // track and then by url.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before replacing the
                // service's playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored; any other index starts that track through playTrackAt.
        if(index < 0)
        {
            return;
        }

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ItemContextMenuListener
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Builds the menu for one row, putting the action in the group id and the row index in the
        // item id, which onContextItemSelected reads back. Rows outside the playlist get no menu.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony; notification, alarm and share
            // depend on their flags alone.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_ITEM_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(MENU_ITEM_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(MENU_ITEM_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
            }

            // Download actions appear for cacheable, non-live items while caching is enabled;
            // play, pause, stop and restart are added for every valid row.
            if(item != null && item.isCacheable() && !item.type.isLiveStream() && CacheSettings.isEnabled())
            {
                menu.add(MENU_ITEM_CACHE_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_ITEM_CACHE_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                menu.add(MENU_ITEM_CACHE_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_ITEM_CACHE_DELETE, index, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(MENU_ITEM_PLAY_FROM_BEGINNING, index, 0, R.string.audio_context_menu_play);
            menu.add(MENU_ITEM_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_ITEM_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_ITEM_RESTART, index, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * The base activity reads the parent activity class names from this string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The up button is offered only when the theme matches "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.matches(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the pending request,
     * which may still need the storage permission; without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case MANAGE_WRITE_SETTINGS:
                if(canWriteSettings())
                {
                    if(pendingRingtoneType != -1 && pendingRingtoneTrack != -1)
                    {
                        setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Reads the row index from the item id and the action from the group id set in
     * onCreateItemContextMenu. Handled actions return true; an unknown group or an item id of -1
     * goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int sourceIndex = item.getItemId();
        if(sourceIndex != -1)
        {
            int groupId = item.getGroupId();
            switch(groupId)
            {
                // Storing the item and showing the progress dialog makes onPrepareDialog start the
                // lookup for this item.
                case MENU_ITEM_TRACK_INFO:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(sourceIndex);
                        if(trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            // the dialog preparation reads this item to fetch its info
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // The three sound actions first check write-settings access and, when missing, go
                // through the settings screen before the storage permission step.
                case MENU_ITEM_SET_RINGTONE:
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_TO_SET_RINGTONE, sourceIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_TO_SET_RINGTONE, sourceIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SET_NOTIFICATION:
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_TO_SET_NOTIFICATION, sourceIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_TO_SET_NOTIFICATION, sourceIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SET_ALARM:
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_TO_SET_ALARM, sourceIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_TO_SET_ALARM, sourceIndex);
                        }
                    }
                    break;
                // Shares the row's text built by getNowPlayingText; an empty text falls back to
                // the accent colour's name in listening_to.
                case MENU_ITEM_SHARE:
                    if(shareEnabled)
                    {
                        Intent sendIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(sourceIndex);
                            if(audioItem != null)
                            {
                                String text = getNowPlayingText(audioItem);
                                if(text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Queues a download whose completion fires a prepared play intent for this row, so
                // playback starts from the cached copy.
                case MENU_ITEM_CACHE_DOWNLOAD_AND_PLAY:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(sourceIndex);
                        if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                            // A fresh request code keeps this PendingIntent from replacing an
                            // earlier one for another track.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = trackItem.title;
                            // The play intent carries the track index, playlist id, the manager's
                            // action prefix and, when present, the title, so the service can play
                            // the right list without this activity.
                            Intent playIntent = new Intent("com.dravabex.rayvannymusic.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", sourceIndex);
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null)
                            {
                                playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX", Audio548196_PlaylistManager.getActionPrefix());
                            if(itemTitle != null && !itemTitle.isEmpty())
                            {
                                playIntent.putExtra("com.dravabex.rayvannymusic.extra.TITLE", itemTitle);
                            }
                            // A PendingIntent for loading the playlist file rides along, so the
                            // service can reload the playlist before playing if it needs to.
                            Intent loadIntent = Audio548196_PlaylistManager.createLoadIntent(this, "Audio548196_playlist.json");
                            playIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent != null)
                            {
                                // A bound cache service takes the download directly; otherwise the
                                // cache service is started with DOWNLOAD and the play intent as
                                // extras.
                                if(cacheService != null)
                                {
                                    cacheService.enqueueDownload(trackItem.url, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent cacheServiceIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", trackItem.url);
                                    cacheServiceIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheServiceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, again directly through a bound cache service or
                // through a started one.
                case MENU_ITEM_CACHE_DOWNLOAD:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(sourceIndex);
                        if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.startDownload(trackItem.url);
                            }
                            else
                            {
                                Intent cacheServiceIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", trackItem.url);
                                cacheServiceIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the action does nothing.
                case MENU_ITEM_CACHE_CANCEL:
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(sourceIndex);
                        if(trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                // Both play actions restart the row through playTrackAt.
                case MENU_ITEM_PLAY_FROM_BEGINNING:
                case MENU_ITEM_PLAY_FROM_CACHE:
                    playTrackAt(sourceIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ITEM_PAUSE:
                    if(audioService != null && playlist != null)
                    {
                        // Pause, stop and restart act on the service only when this row is the
                        // current track of the playlist the service is playing.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(sourceIndex);
                        if(isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_ITEM_STOP:
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(sourceIndex);
                        if(isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_ITEM_RESTART:
                    if(audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(sourceIndex);
                        if(isCurrentTrack)
                        {
                            // just reset position
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Besides seeking to 0, the stored progress of the track is reset so a
                            // resume does not jump back.
                            if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getTrackKey(sourceIndex), 0);
                            }
                            reset = true;
                        }
                        else if(cacheService != null)
                        {
                            // For a row that is not playing only the stored progress is reset,
                            // which needs the cache service.
                            cacheService.setProgress(playlist.getTrackKey(sourceIndex), 0);
                            reset = true;
                        }
                        // The list is redrawn so the row's progress display shows the reset.
                        if(reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_ITEM_CACHE_DELETE:
                    if(playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(sourceIndex);
                        if(trackItem != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.deleteCachedFile(trackItem.url);
                            }
                            else
                            {
                                Intent cacheServiceIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", trackItem.url);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons and the list, restores the
     * saved dialog and menu state, picks up an automatic start, then obtains the playlist either
     * by asking the manager or by building it from resources. Theme colours are applied last, once
     * the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548196_activity_title);

        // Inflate music controls stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is inflated in place; if inflation yields nothing the stub is hidden.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
            // onToolbarSwatchReady finds the controls' root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons are looked up and given this activity as their click listener;
        // missing buttons are skipped.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default accent colour is fetched only while the field still holds -1.
        if(accentColor == -1)
        {
            accentColor = AccentColors.getDefault(this);
        }

        // Restore instance state
        if(savedInstanceState != null)
        {
            // Track-info fields are restored so a dialog shown before recreation can be filled
            // again; LastBad7Html is the key under which lastFailedUrl was saved.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is put back at once so the player bar does not flash the empty title.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh spinner request and the refresh item's presence survive recreation,
            // since onCreateOptionsMenu runs after this.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh launch; a recreated activity
            // gets -1 so playback is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing new is requested.
        if(!Audio548196_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from the saved file, and the refresh action is kept
            // for it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548196_track_types, R.array.Audio548196_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 0 when a track-info dialog was open or pending before
                // recreation, otherwise 86400000 ms, which is 24 hours.
                boolean refreshDuration = showingTrackInfo || trackInfoItem != null;
                loadPlaylist(refreshDuration ? 0 : 86400000L);
            }
            else
            {
                // A fixed playlist is built straight from the four resource arrays with the stored
                // modes and this class name as id, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio548196/playlist_990684_683406_548196";
                expander = expander.fromResources(this, R.array.Audio548196_track_files, R.array.Audio548196_track_titles,
                        R.array.Audio548196_track_descriptions, R.array.Audio548196_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy, expandability and the refresh action
            // still have to be decided here; a recreation restored them from the saved state.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548196_track_types, R.array.Audio548196_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner until PLAYLIST_EXPANDED arrives.
            if(Audio548196_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to use the toolbar theme's primary colour until
        // onToolbarSwatchReady supplies a real colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs once each; their contents are filled later by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a recreation no
                                // longer tries to show the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // The progress dialog is indeterminate; cancelling it stops the running lookup and
            // removes the dialog so the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Without a running task the cancel only closes the dialog, leaving
                        // trackInfoItem as it is.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, shows or removes the share item according to shareMenuEnabled,
     * and keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Showing the spinner here covers requests made before the menu existed, such as an
        // expansion started in onCreate.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Without a refresh action the item is removed and the field cleared, so
            // showRefreshProgress only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The banner is loaded again when the base activity reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup, forgets the pending item, stops the blinker and drops the service
     * reference before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled return true; the shuffle items leave handled false, so after applying
     * the mode they are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        switch(id)
        {
            // Scrolls to the current track only while the service plays this playlist and the
            // index is valid; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if(isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shares what is playing: with a prepared service, its now-playing text in
            // listening_to plus a shareable url; otherwise the local current item; as a last
            // resort the accent colour's name.
            case R.id.share:
                String text = "";
                if(audioService != null && audioService.isPrepared())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track text is not shared as a title; the url may still be shared
                    // alone.
                    if(audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null && currentTrack.hasShareableUrl())
                    {
                        if(text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentTrack.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                {
                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat items apply only when there is a local playlist; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        // Unhandled items go to the base class, whose answer is returned.
        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the sections and hides
     * empty ones; for the progress dialog it starts the lookup that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and the view exists;
                // otherwise the dialog keeps its previous contents.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(title != null)
                    {
                        // An empty title shows the track_has_no_title text instead.
                        title
                                .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider line and text when its
                    // field is non-empty and hides all three otherwise; album, year, status and
                    // description below follow the same pattern.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView desc = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descHeading != null)
                        {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if(descLine != null)
                        {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if(desc != null)
                        {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable because the scroll view
                            // has no laid-out content to scroll until after this pass.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descHeading != null)
                        {
                            descHeading.setVisibility(View.GONE);
                        }
                        if(descLine != null)
                        {
                            descLine.setVisibility(View.GONE);
                        }
                        if(desc != null)
                        {
                            desc.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the background lookup for trackInfoItem; a missing item posts an error
            // runnable instead.
            case DIALOG_GETTING_TRACK_INFO:
                if(trackInfoItem != null)
                {
                    final AudioItem trackItem = trackInfoItem;
                    // Live streams are looked up by downloading their page, unless the url equals
                    // lastFailedUrl; then an empty result is shown at once.
                    if(trackItem.type.isLiveStream())
                    {
                        // A live stream whose url equals lastFailedUrl gets an empty result at
                        // once instead of another download.
                        if(isNewHtml(trackItem.url))
                        {
                            trackInfoItem = trackItem;
                            // The callback and task get this activity and the item, and
                            // trackInfoTask keeps the task so a cancel can stop it.
                            final Audio548196TrackResultCallback callback = new Audio548196TrackResultCallback(this, trackItem);
                            StreamStatusTask htmlTask = new StreamStatusTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(trackItem.url);
                        }
                        else
                        {
                            showTrackInfo(trackItem, TrackResult.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = trackItem; // save because now getting metadata from background thread
                        final TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, trackItem);
                        // Asset tracks are read from the app's assets; other tracks are read by
                        // url in StreamMetadataTask.
                        if(trackItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;

                            boolean ok = false;
                            try
                            {
                                String path = trackItem.url;
                                // A non-empty playlist folder is prefixed, so url "a.mp3" in
                                // folder "music" opens "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                                ok = true;
                            }
                            catch (IOException e)
                            {
                                // could not open the file
                                e.printStackTrace();
                            }
                            // If the asset cannot be opened, the lookup state is cleared and an
                            // error runnable is posted for the item.
                            if(!ok)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(mainHandler != null)
                                {
                                    mainHandler.post(new TrackInfoErrorRunnable(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(trackItem.url);
                        }
                    }
                }
                else
                {
                    if(mainHandler != null)
                    {
                        mainHandler.post(new TrackInfoError(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                PlaylistMode playlistMode = getShuffleMode();
                item = subMenu
                        .findItem(playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        RepeatMode repeatMode;
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                repeatMode = getRepeatMode();
                // OFF is the starting choice; each RepeatMode maps to its own submenu item.
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the PERMISSION_TO_* value passed to requestPermissions; on a grant the
     * pending track is set with the matching RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_TO_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            case PERMISSION_TO_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TO_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether or not the permission was granted.
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Coming back to a stopped activity refreshes an expandable playlist from the manager's last
     * status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            // EXPANDED triggers a new expansion; SAVED reloads the file if it is no older than 24
            // hours; other statuses change nothing.
            PlaylistStatus playlistStatus = Audio548196_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // max age 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and menu state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when present; onCreate then gets null from getParcelable.
        if(trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog so the description reopens at the same
        // spot.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start, registers the three receivers, and
     * redraws the player bar, which stays reset until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is refreshed on each start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceRequested blocks a second bind while the first connection is still pending.
        if(!serviceBound && !serviceRequested)
        {
            serviceRequested = true;
            Intent intent = new Intent("com.dravabex.rayvannymusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
            // The cache service is bound together with the audio service, so onStop also unbinds
            // it.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null.
        if(audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dravabex.rayvannymusic.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dravabex.rayvannymusic.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers and drops
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio548196_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceRequested also covers a bind that has not connected yet, so the pending binding
        // is released too.
        if(serviceBound || serviceRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceRequested = false;
        }

        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up again after restart; hiding the spinner also
        // clears a remembered spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A real toolbar swatch becomes the controls' background; the title colour then drives
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTitleColor)
    {
        if(toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The screen layout is audio_main.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Compares the cache service's records for each playlist track with the files on disk and with
     * what the service is playing, updating the records, and redraws the list when something
     * changed. It reads the activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Set by the cache connection before execute, since the task needs the playlist and both
         * services.
         */
        Audio548196 activity;

        @Override
        protected Object doInBackground(Object... objects)
        {
            boolean changed = false;
            // Without a playlist or cache service the task reports no change.
            if(activity.playlist != null && activity.cacheService != null)
            {
                // When keeping downloads is disabled, no file is looked for, so downloaded entries
                // are marked as not cached.
                boolean keepDownloads = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service the per-track playing states are also corrected; without
                // it only the download records are checked.
                if(activity.audioService != null)
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While another playlist plays, an empty item is compared, so no track here
                    // counts as current.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for(int i = 0; i < playlistSize; ++i)
                    {
                        // Cancellation is checked between tracks, so onStop ends the loop at the
                        // next item.
                        if(isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Only URLs the cache service already tracks are checked; untracked
                            // tracks may still receive a playing state below.
                            if(activity.cacheService.isTracked(url))
                            {
                                CacheItem itemCache = activity.cacheService.getCacheItem(url);
                                // An entry marked as downloaded whose file cannot be found is
                                // marked as not cached.
                                if(itemCache.downloaded)
                                {
                                    boolean hasDownload = false;
                                    if(keepDownloads && activity.cacheService != null && itemCache.path != null && itemCache.path.length() > 0)
                                    {
                                        String filePath = activity.cacheService.getCachePath(itemCache.path);
                                        File file = new File(filePath);
                                        hasDownload = file.exists();
                                    }
                                    if(!hasDownload)
                                    {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if(itemCache.state == CacheState.DOWNLOADED)
                                {
                                    // An entry in the DOWNLOADED state without the downloaded flag
                                    // is marked cached when its file exists, and reset to NONE
                                    // when it does not.
                                    boolean hasDownload = false;
                                    if(keepDownloads && activity.cacheService != null && itemCache.path != null && itemCache.path.length() > 0)
                                    {
                                        String filePath = activity.cacheService.getCachePath(itemCache.path);
                                        File file = new File(filePath);
                                        hasDownload = file.exists();
                                    }
                                    if(hasDownload)
                                    {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued entries start downloading when auto download is on;
                                // PLAYING or STREAMING entries that are not the current track
                                // become STOPPED.
                                CacheState status = itemCache.state;
                                if(autoDownload && status == CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                }
                                else if(status == CacheState.PLAYING || status == CacheState.STREAMING)
                                {
                                    if(!isPlayingCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // set status for currently playing item
                            if(isPlayingCurrentPlaylist && isCurrentItem)
                            {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped service leaves its state as it
                                // is.
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // do basic cache cleanup
                    int playlistSize = activity.playlist.size();
                    // The same download check as above, without the playing-state corrections.
                    for(int i = 0; i < playlistSize; ++i)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.url;
                            if(activity.cacheService.isTracked(url))
                            {
                                CacheItem itemCache = activity.cacheService.getCacheItem(url);
                                if(itemCache.downloaded)
                                {
                                    boolean hasDownload = false;
                                    if(keepDownloads && activity.cacheService != null && itemCache.path != null && itemCache.path.length() > 0)
                                    {
                                        String filePath = activity.cacheService.getCachePath(itemCache.path);
                                        File file = new File(filePath);
                                        hasDownload = file.exists();
                                    }
                                    if(!hasDownload)
                                    {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if(itemCache.state == CacheState.DOWNLOADED)
                                    {
                                        boolean hasDownload = false;
                                        if(keepDownloads && activity.cacheService != null && itemCache.path != null && itemCache.path.length() > 0)
                                        {
                                            String filePath = activity.cacheService.getCachePath(itemCache.path);
                                            File file = new File(filePath);
                                            hasDownload = file.exists();
                                        }
                                        if(hasDownload)
                                        {
                                            activity.cacheService.setCached(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(url, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed so onPostExecute can tell whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * A cancelled task does not touch the list; otherwise the list is redrawn only when a
         * record changed and the list view exists.
         */
        @Override
        protected void onPostExecute(Object o)
        {
            Boolean changed = (Boolean)o;
            if(!isCancelled())
            {
                if(changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Follows the service's broadcasts while it plays this playlist, updating the controls, seek
     * bar and title; broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent i)
        {
            String action = i.getAction();
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            if("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED".equals(action))
            {
                // The player type extra is read but does not change the handling.
                final String stateName = i.getStringExtra("com.dravabex.rayvannymusic.extra.STATE");
                i.getIntExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // null or on any other text.
                PlaybackState playerState = PlaybackState.valueOf(stateName);
                switch(playerState)
                {
                    // Preparing shows the new title and the pause button, stops the blinker and
                    // resets the position to 0.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets position and buttons and blanks a title that is not already
                    // the no_track text.
                    case Stopped:
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole bar, which also restarts the position poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                }

                // The list is redrawn after each state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seeks reported by the service move the bar and time directly.
                if(seekBar != null)
                {
                    int position = i.getIntExtra("com.dravabex.rayvannymusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and a real title is already showing, matching the Stopped case above.
                String nowPlayingText = i.getStringExtra("com.dravabex.rayvannymusic.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null)
                    {
                        if(audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText
                                .equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.dravabex.rayvannymusic.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; a broadcast without a message
                // changes nothing.
                String errorMessage = i.getStringExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent i)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String action = i.getAction();
            if("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.dravabex.rayvannymusic.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the local one
     * and is synced to the service, a missing file triggers expansion, and an expansion error ends
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the old local one.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();
                // The manager leaves the result in its static slot; a null there leaves everything
                // unchanged.
                Playlist newPlaylist = Audio548196_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    // The stored shuffle and repeat modes override whatever the loaded file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // syncServicePlaylist runs before the adapter refresh, so the current index
                    // carried over from the service is in place when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if(isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // The bar is redrawn, and the current time blinks again if the service is
                    // paused on this playlist.
                    refreshPlayerUi();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file means the playlist is built again by expansion.
                expandPlaylist();
            }
            else if("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as for PLAYLIST_LOADED, except that nothing is saved here because the
                // expand request already asked the manager to save, and the spinner is hidden even
                // when the slot is empty.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio548196_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.dravabex.rayvannymusic.Audio548196.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus name, since valueOf throws on other
                // text; only ERROR_EXPANDING changes the screen, by hiding the spinner.
                String status = intent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
