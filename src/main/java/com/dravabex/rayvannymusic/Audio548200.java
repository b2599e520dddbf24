/*
 * Runs a single-playlist audio player screen. It builds the playlist or gets it from
 * Audio548200_PlaylistManager, hands it to a bound AudioService for playback, and mirrors the
 * service's state in a seek bar, play and pause buttons, a title line, mode indicators and a
 * RecyclerView of tracks. Commands go out as intents through startService. Results come back as
 * local broadcasts, which the inner receivers turn into updates of the shared fields playlist,
 * audioService and statusText and of the cached views. onStart binds the audio and cache services
 * and registers the receivers, and onStop saves the playlist, cancels the cache task, unbinds and
 * unregisters, so broadcasts are handled only between those two calls. Context-menu actions set
 * tracks as ringtone, notification or alarm sounds after permission steps, share them, manage
 * cached downloads and fetch track metadata for a dialog.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio548200 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            // Nothing to do.
        }
    }

    // Receives broadcasts from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            // Handles the five actions that onStart adds to this receiver's filter. Each branch
            // matches the action string literally, so an action added on the service side needs a
            // branch here and an addAction there, or it is silently dropped.
            String aIntentAction = aIntent.getAction();

            // Ignore the broadcasts if this player is not playing the list.
            if (isServicePlayingPlaylist() == false) {
                return;
            }

            if ("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED".equals(aIntentAction)) {
                // Get the state.
                String aStateName = aIntent.getStringExtra("com.dravabex.rayvannymusic.extra.STATE");
                aIntent.getIntExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                // The STATE extra carries the name of a PlaybackState constant, and valueOf throws
                // if the extra is missing or names no constant. The sender and this switch must
                // therefore agree on the enum's constant names, and a renamed constant breaks this
                // receiver.
                AudioService.PlaybackState aState = AudioService.PlaybackState.valueOf(aStateName);
                switch (aState) {
                // Preparing takes the new title from the service at once, shows the pause button
                // when this list is the service's, stops any blinking left from a pause, and
                // zeroes the seek bar and time text before any position arrives for the new track.
                case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                // Stopped resets the bar and time and shows the play button. The title is cleared
                // unless it already reads the no-track string, so a track name disappears but the
                // no-track text set by refreshControls is kept.
                case Stopped: {
                        resetSeekBar();
                        // Make sure the play button is correct.
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                // refreshControls reloads the seek bar maximum, position and total time from the
                // service and, while playing, posts progressUpdater, which then keeps moving the
                // bar once a second.
                case Playing: {
                        refreshControls();
                        // Make sure the play button is correct.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break;

                // Paused starts the blink so the frozen current time flashes. The Preparing,
                // Stopped and Playing branches call stopTimeBlink, which stops it and makes the
                // time visible again.
                case Paused: {
                        // Make sure the play button is correct.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                    }
                    break;

                default:
                    break;
                } // switch

                // Refresh the player adapter on all state changes.
                RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
                // Runs after every state change, including states the switch does not name, so the
                // rows are rebound whenever the service reports a change. recyclerView is used
                // without a null check and is set in onCreate.
                if (aAdapter != null) {
                    aAdapter.notifyDataSetChanged();
                }
            } // STATE_CHANGED_BROADCAST


            else if ("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED".equals(aIntentAction)) {
                // The position extra is in the same units as the seek bar maximum, which
                // refreshControls takes from getDuration, and defaults to 0 when missing. The time
                // text is formatted from the same value, so the bar and the text stay in step.
                if (seekBar != null) {
                    // Get the position.
                    int aPosition = aIntent.getIntExtra("com.dravabex.rayvannymusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(aPosition);
                    // Update the display.
                    setCurrentTimeText(TimeFormat.format(aPosition));
                }
            } // POSITION_CHANGED_BROADCAST


            else if ("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(aIntentAction)) {
                // Get the now playing text.
                String aNowPlayingText = aIntent.getStringExtra("com.dravabex.rayvannymusic.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. Otherwise, while the
                // service is stopped and the title does not already read no-track, the incoming
                // text is replaced by an empty title, matching what the Stopped branch does; in
                // every other case the text is shown as sent.
                if (aNowPlayingText == null || aNowPlayingText.length() == 0) {
                    aNowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    statusText.equals(getString(R.string.no_track)) == false) {
                    aNowPlayingText = "";
                }
                setTrackTitle(aNowPlayingText);
            } // NOW_PLAYING_TEXT_CHANGED_BROADCAST

            else if ("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED".equals(aIntentAction)) {
                // Nothing to do.
            } // TRACK_CHANGED_BROADCAST

            else if ("com.dravabex.rayvannymusic.broadcast.ERROR".equals(aIntentAction)) {
                String aErrorMessage = aIntent.getStringExtra("com.dravabex.rayvannymusic.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title. Because setTrackTitle also stores
                // statusText, the error text is what refreshControls later compares against, and
                // it keeps the message unless the title reads no-track.
                if (aErrorMessage != null) {
                    setTrackTitle(aErrorMessage);
                }
            } // ERROR_BROADCAST
        }
    }

    // Receives broadcasts from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            String aIntentAction = aIntent.getAction();
            if ("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET".equals(aIntentAction)) {
            } // RINGTONE_SET_BROADCAST
            else if ("com.dravabex.rayvannymusic.SetRingtoneService.ERROR".equals(aIntentAction)) {
            } // ERROR_BROADCAST
        }
    }

    // Receives broadcasts from the PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            String aIntentAction = aIntent.getAction();
            if ("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(aIntentAction)) {
                // Computed before the playlist field is replaced. It is true when the service is
                // bound and either has no list yet or plays one that isSamePlaylist matches with
                // the old field, and it decides below whether the service receives the newly
                // loaded object.
                boolean aListPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current repeat mode and shuffle mode.
                Playlist.RepeatMode aRepeatMode = getRepeatMode();
                // Both modes come from SharedPreferences through getRepeatMode and getShuffleMode,
                // so the user's saved choices override whatever modes the loaded file carried when
                // they are copied into it below.
                Playlist.PlaylistMode aShuffleMode = getShuffleMode();

                // Get the playlist stored in the playlist manager.
                Playlist aLoadedPlaylist = Audio548200_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist, the adapter and the controls
                // untouched; the broadcast is then effectively ignored.
                if (aLoadedPlaylist != null) {
                    // Copy the saved repeat mode and shuffle mode into the loaded playlist.
                    playlist = aLoadedPlaylist;
                    playlist.repeatMode = aRepeatMode;
                    playlist.playlistMode = aShuffleMode;
                    // Merge the loaded playlist with the player state and current track.
                    mergeLoadedPlaylist(playlist);

                    // Refresh the list adapter.
                    refreshPlaylistAdapter();

                    // Redraws both indicators from the preferences, which now agree with the modes
                    // just copied into the loaded playlist.
                    updateModeIndicators();
                    // Save the playlist now that we merged the loaded playlist with the current one.
                    savePlaylist();

                    // Set the playlist in the audioService and reset it.
                    if (aListPlaying) {
                        // errorCount is reset to 0 after every setPlaylist call in this class.
                        // Keep that pairing if either call moves.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Runs whether or not the service was handed the list, so the seek bar,
                    // buttons and title reflect isServicePlayingPlaylist evaluated against the new
                    // playlist object.
                    refreshControls();

                    // Restores blinking when the service is paused on this list, as
                    // onServiceConnected does; the Paused broadcast starts it only when it arrives
                    // while this list is the service's list, and the playlist object has just been
                    // replaced.
                    if (audioService != null && isServicePlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } // PLAYLIST_LOADED_BROADCAST

            else if ("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(aIntentAction)) {
                // The playlist from file cannot be loaded, so expand it.
                expandPlaylist();
            } // PLAYLIST_NOT_LOADED_BROADCAST

            else if ("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(aIntentAction)) {
                // Same merge as the PLAYLIST_LOADED branch, but it does not call savePlaylist,
                // refreshControls or restart blinking. expandPlaylist starts the manager with
                // SAVE_AFTER_EXPANDING set to true, and the refresh spinner is hidden below
                // whether or not a playlist came back.
                boolean aListPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current repeat mode and shuffle mode.
                Playlist.RepeatMode aRepeatMode = getRepeatMode();
                Playlist.PlaylistMode aShuffleMode = getShuffleMode();

                // Get the playlist stored in the playlist manager.
                Playlist aLoadedPlaylist = Audio548200_PlaylistManager.getCurrentPlaylist();
                if (aLoadedPlaylist != null) {
                    // Copy the saved repeat mode and shuffle mode into the loaded playlist.
                    playlist = aLoadedPlaylist;
                    playlist.repeatMode = aRepeatMode;
                    playlist.playlistMode = aShuffleMode;
                    // Merge the loaded playlist with the player state and current track.
                    mergeLoadedPlaylist(playlist);

                    // Refresh the list adapter.
                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // Set the playlist in the audioService and reset it.
                    if (aListPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The expansion ended, so hide the refresh menu action.
                hideRefreshAction();
            } // PLAYLIST_EXPANDED_BROADCAST

            else if ("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(aIntentAction)) {
            } // PLAYLIST_SAVED_BROADCAST

            else if ("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.ERROR".equals(aIntentAction)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws if the name
                // matches none. Only ERROR_EXPANDING changes the screen, by hiding the refresh
                // spinner that expandPlaylist showed; load and save errors leave everything as is.
                String aPlaylistManagerStatus = aIntent.getStringExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.STATUS");
                if (aPlaylistManagerStatus != null) {
                    // If expanding the playlist failed, hide the refresh action.
                    PlaylistStatus aStatus = PlaylistStatus.valueOf(aPlaylistManagerStatus);
                    switch (aStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                            // Nothing to do.
                        }
                        break;

                    case ERROR_EXPANDING: {
                            // Hide the refresh action.
                            hideRefreshAction();
                        }
                        break;

                    default:
                        break;
                    } // switch
                }
            } // ERROR_BROADCAST
        }
    }

    // Updates the cache state of the AudioItems in the playlist.
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Assigned by cacheConnection right after construction and before execute. doInBackground
         * dereferences it without a check, so it must be set before the task runs.
         */
        Audio548200 activity;

        /**
         * Runs on a background thread and reconciles each playlist item's cache record with the
         * cache settings, with whether its file exists on disk and with the service's current
         * item. It returns whether any record changed, so onPostExecute knows to rebind the list
         * on the main thread.
         */
        @Override
        protected final Boolean doInBackground(Void... aParams)
        {
            boolean aDataSetChanged = false;
            // If there is no playlist or no cache service, do nothing.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Get the cache settings.
                boolean aEnabled = CacheSettings.isEnabled();
                boolean aAutoDownload = CacheSettings.isAutoDownloadEnabled();
                // If there's no audio service then there's no current item.
                if (activity.audioService != null) {
                    // Items are compared with the service's current item only when both hold the
                    // same playlist. Otherwise the current item is AudioItem.empty(), and every
                    // later use of aIsCurrentItem is also guarded by aIsServicePlaylist, so no
                    // item of another list is treated as current.
                    boolean aIsServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem aCurrentItem;
                    if (aIsServicePlaylist) {
                        aCurrentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        aCurrentItem = AudioItem.empty();
                    }

                    int aCount = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel(true) from onStop
                    // ends it after the item in progress instead of walking the whole list.
                    for (int i = 0; i < aCount && !isCancelled(); i++) {
                        // Get the AudioItem.
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem != null) {
                            String aItemUri = aItem.url;
                            boolean aIsCurrentItem = aItem.isSameTrack(aCurrentItem);
                            // Untracked URLs skip every cache-record fix below but can still have
                            // a playing, streaming or paused state set by the current-item block
                            // further down.
                            if (activity.audioCacheService.isTracked(aItemUri)) {
                                // Get the cache item.
                                CacheItem aCacheItem = activity.audioCacheService.getCacheItem(aItemUri);

                                // Example: with caching enabled but the file at getCachePath(path)
                                // deleted, or with caching turned off while the file still exists,
                                // setCached(uri, false) runs and the adapter is flagged for a
                                // rebind. A downloaded record with caching on and its file present
                                // is left unchanged.
                                if (aCacheItem.downloaded) {
                                    // Drop the temporary file unless caching is enabled and the file exists.
                                    if (!(aEnabled && activity.cachedFileExists(aCacheItem.path))) {
                                        activity.audioCacheService.setCached(aItemUri, false);
                                        aDataSetChanged = true;
                                    }
                                }
                                else if (aCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled in
                                    // one step: it becomes cached when caching is on and the file
                                    // exists, and is reset to NONE otherwise. Either way the list
                                    // is flagged for a rebind.
                                    if (aEnabled && activity.cachedFileExists(aCacheItem.path)) {
                                        // The downloaded file exists, so mark it as cached.
                                        activity.audioCacheService.setCached(aItemUri, true);
                                    }
                                    else {
                                        // No local cache file.
                                        activity.audioCacheService.setStatus(aItemUri, CacheItem.CacheState.NONE);
                                    }
                                    aDataSetChanged = true;
                                }

                                CacheItem.CacheState aState = aCacheItem.state;
                                // Auto-download only starts QUEUED items that are cacheable and
                                // not live streams, the same test onCreateItemContextMenu applies
                                // before offering its download entries. When auto-download is off,
                                // queued items are left waiting.
                                if (aAutoDownload && aState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the queued file if it can be downloaded.
                                    if (aItem.isCacheable() && aItem.type.isLiveStream() == false) {
                                        activity.audioCacheService.startDownload(aItem.url);
                                    }
                                }
                                // The audio is playing and is not the current item. Stop it.
                                else if ((aState == CacheItem.CacheState.PLAYING || aState == CacheItem.CacheState.STREAMING) &&
                                    (!aIsServicePlaylist || !aIsCurrentItem)) {
                                    // A PLAYING or STREAMING record is set to STOPPED unless the
                                    // item is the service's current item in this same playlist;
                                    // the block below then sets the current item's own state.
                                    activity.audioCacheService.setStatus(aItemUri, CacheItem.CacheState.STOPPED);
                                    aDataSetChanged = true;
                                }

                            } // aItemUri exists in the cache

                            // If this item is the playing item, set its state to playing, streaming, or paused
                            // based on the service state.
                            if (aIsServicePlaylist && aIsCurrentItem) {
                                // Runs for tracked and untracked items alike. A service that is
                                // playing marks the current item STREAMING or PLAYING depending on
                                // isStreaming, a paused one marks it PAUSED, and a service that is
                                // neither leaves the record as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(aItemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(aItemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    aDataSetChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(aItemUri, CacheItem.CacheState.PAUSED);
                                    aDataSetChanged = true;
                                }
                            }
                        } // item is not null
                    } // for each item in the playlist
                } // screen has an active audio service
                else {
                    // There's no active audio service so there is no current item.
                    int aCount = activity.playlist.size();
                    // Without an audio service there is no current item, so only the downloaded
                    // and DOWNLOADED fixes run here. PLAYING and STREAMING records are not touched
                    // in this branch.
                    for (int i = 0; i < aCount && !isCancelled(); i++) {
                        // Get the AudioItem.
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem != null) {
                            String aItemUri = aItem.url;
                            if (activity.audioCacheService.isTracked(aItemUri)) {
                                // Get the cache item.
                                CacheItem aCacheItem = activity.audioCacheService.getCacheItem(aItemUri);

                                // continue skips both the change and the aDataSetChanged flag for
                                // a downloaded record whose file is present with caching on; only
                                // records that actually change cause a rebind.
                                if (aCacheItem.downloaded) {
                                    if (aEnabled && activity.cachedFileExists(aCacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(aItemUri, false);
                                }
                                else {
                                    // Records that are neither downloaded nor in the DOWNLOADED
                                    // state are skipped without a change.
                                    if (aCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (aEnabled && activity.cachedFileExists(aCacheItem.path)) {
                                        // The file is downloaded.
                                        activity.audioCacheService.setCached(aItemUri, true);
                                    }
                                    else {
                                        // The file does not exist, the state is none.
                                        activity.audioCacheService.setStatus(aItemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                aDataSetChanged = true;
                            }
                        } // aItem is not null
                    } // for each item in the playlist
                }
            }
            return new Boolean(aDataSetChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground. The rebind is skipped when the task was
         * cancelled, when nothing changed, or when the activity no longer has its list view.
         */
        @Override
        protected final void onPostExecute(Boolean aDataSetChanged)
        {
            // If any items were changed, notify the adapter.
            if (isCancelled() == false && aDataSetChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter aAdapter = activity.recyclerView.getAdapter();
                if (aAdapter != null) {
                    aAdapter.notifyDataSetChanged();
                }
            }
        }
    } // PlaylistCacheTask

    // Constants
    private final static String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each field must use
     * the same constant in both places. EXTRA_LAST_BAD_HTML stores lastFailedUrl and
     * EXTRA_GETTING_TRACK_INFO stores pendingTrackItem as a Parcelable.
     */
    private final static String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private final static String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String EXTRA_STATUS_TEXT = "StatusText";

    // Dialog identifiers
    private final static int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds the dialog for each id
     * once, and onPrepareDialog fills it or starts work every time it is shown.
     */
    private final static int GETTING_TRACK_INFO_DIALOG_ID = 3;

    //
    // Activity request codes
    //
    private final static int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    /**
     * The three permission codes serve both as pendingRequestCode values and as requestPermissions
     * codes, so onRequestPermissionsResult and requestRingtonePermission map each back to a
     * RingtoneManager type. REQUEST_CODE_WRITE_SETTINGS is used only with startActivityForResult
     * and is checked in onActivityResult.
     */
    private final static int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_CODE_ALARM_PERMISSION = 3;
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    //
    // Context menu Group ids
    //

    // Ringtone
    private final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    // Notification sound
    private final static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    // Alarm sound
    private final static int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    // Share to external app
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
    // Track info
    private final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    // Download the track and play it when done
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    // Download the track
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    // Cancel the track's download
    private final static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * The group id picks the action in onContextItemSelected, and the item id carries the playlist
     * index. QUEUE_TRACK is not added by onCreateItemContextMenu but is handled the same way as
     * START_TRACK.
     */
    private final static int CONTEXT_MENU_GROUP_START_TRACK = 14;
    private final static int CONTEXT_MENU_GROUP_QUEUE_TRACK = 15;
    // Pause the current track
    private final static int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    // Stop the current track
    private final static int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    // Rewind the track to its start
    private final static int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    /**
     * Added only together with the other cache entries, when the item is cacheable, is not a live
     * stream and caching is enabled.
     */
    private final static int CONTEXT_MENU_GROUP_DELETE_CACHE_ITEM = 19;

    // Themes
    int accentColor = -1;

    // Request codes
    private int pendingRequestCode = -1;
    /**
     * Hold a ringtone-type request while a rationale dialog, the system settings screen or the
     * permission prompt is up. -1 in either field means no request; the dialog negative and cancel
     * paths, the granted path of requestRingtonePermission and onRequestPermissionsResult all
     * reset both.
     */
    private int pendingItemIndex = -1;

    // Track Info
    boolean showingTrackInfo;
    /**
     * Text for the track-info dialog. onPrepareDialog reads these fields and hides each section
     * whose string is null or empty, and they survive recreation through the saved-instance
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. It is saved in the bundle, and onPrepareDialog for
     * the progress dialog starts the fetch from it, so it must be set before that dialog is shown.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled from the progress dialog's cancel listener and
     * from onDestroy, and cleared by showTrackInfo and the metadata callback when a result
     * arrives.
     */
    TrackInfoTask pendingTrackTask;

    // Adapter, Layout manager, and Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It can be a different object from the service's playlist;
     * onServiceConnected and the playlist receiver adopt or hand over objects, and isSamePlaylist
     * decides when the two count as the same list.
     */
    private Playlist playlist;
    /**
     * Set in onCreate from the track resource arrays. When true the playlist comes from the
     * manager's saved file or from expansion rather than being built directly, and onStop and
     * onRestart keep that file in sync.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; false removes it there. It is saved across
     * recreation with the other refresh flags.
     */
    private boolean needRefreshAction;

    /**
     * Replaced in onStart from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the existing toast instead of
     * queueing another one.
     */
    private Toast toast = null;

    // Controls
    private TextView titleView;
    /**
     * View references are looked up on first use by the set and update helpers and then cached.
     * onStop clears titleView and seekBar, and playTrackAt clears titleView, so those two are
     * found again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Default tint used until applyThemeColors replaces both colors from the toolbar theme or from
     * the swatch passed to onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Audio service
    private AudioService audioService;
    /**
     * Built once in the constructor and reused by every bind and unbind, so unbindService matches
     * the earlier bindService calls.
     */
    private ServiceConnection playerConnection;
    /**
     * Set when a bind is requested and only reset in onStop. onStart skips binding while either
     * this flag or audioServiceBound is true, which keeps it from binding the same connection
     * twice before onServiceConnected.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    // Audio cache service
    private CacheSession cacheSession;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStop only unbinds when it is set.
     */
    private boolean cacheServiceBound;
    // Other services
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers register and unregister through this instance, which is obtained in
     * onCreate, so the broadcasts they get stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These five switches start true and are not assigned elsewhere in this class. They gate the
     * ringtone, notification, alarm and share context entries and the share action in the options
     * menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Built in the constructor around the blink runnable; startTimeBlink and stopTimeBlink drive
     * it, and onDestroy stops it.
     */
    private Blinker blinkHandler;
    // Updates the seek bar and current time while playing.
    private Runnable progressUpdater;
    // This title is the name of the item playing, or an empty string if nothing is
    // playing, or the error message if an error occurred.
    private String statusText;
    /**
     * Started on each cache-service connection and cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The refresh menu item while needRefreshAction holds. It is null before the menu exists or
     * after the item was removed, and showRefreshAction then only records startProgressWhenReady.
     */
    private MenuItem refreshItem;

    private boolean retainingInstance;
    private static boolean enabled;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity's theme matches
     * "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker;

    /**
     * Last valid foreground swatch from onToolbarSwatchReady, used as the controls background.
     */
    private int toolbarColor;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills views found in it, and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;

    /**
     * Decides the visibility set on the next blink tick; the tick flips it after each use.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, which the platform constructs on the main thread, so runnables
     * posted by showTrackInfo and the metadata error paths run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
     * Whichever of onServiceConnected or refreshPlaylistAdapter first finds both the playlist and
     * the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    static {
        enabled = true;
        themeChecker = new AndromoActivity.ThemeChecker();
    }

    /**
     * Only builds the callbacks. Nothing is bound, posted or started until onStart binds with the
     * two connections and refreshControls posts progressUpdater.
     */
    public Audio548200()
    {
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName classname, IBinder obj)
            {
                // The service object is read through the binder's serviceRef, and the null checks
                // on audioService below cover an empty result.
                audioService = (AudioService) ((ServiceBinder) obj).serviceRef.get();
                audioServiceBound = true;
                // Runs before the playlists are reconciled below, so this pass compares the
                // service's list with the screen's playlist field as it stood at connection time.
                refreshControls();

                // Resume the blink handler if the audio is paused.
                if (audioService != null && isServicePlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }

                if (playlist != null && audioService != null) {
                    // Set the playlist into the audio service, or take the service's one.
                    Playlist aPlaylist = audioService.getPlaylist();
                    // A non-empty service list that isSamePlaylist matches wins: this screen
                    // adopts that object, so both share one current index and order. A
                    // non-matching non-empty one is left alone and keeps playing. A missing or
                    // empty one receives this screen's list.
                    if (aPlaylist != null && aPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(aPlaylist)) {
                            playlist = aPlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter aAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (aAdapter != null) {
                                aAdapter.setPlaylist(aPlaylist);
                            }
                        }
                    }
                    else {
                        // Set the playlist in the service.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A track requested through the AutoPlayTrack extra takes precedence over
                    // autoPlayPending. Both flags are cleared so a later reconnect does not
                    // start playback again.
                    if (autoPlayTrack >= 0) {
                        // Start playing the selected track.
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        // Play the first track.
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // Indicators are redrawn even when no playlist exists yet, using the modes saved
                // in preferences.
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName classname)
            {
                // Only the flag drops here; audioService keeps its reference until onDestroy sets
                // it to null.
                audioServiceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder obj)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceRef.get();
                cacheServiceBound = true;
                // Switch to audio_cache.dat and merge the older Audio548200_cache.dat into it.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Audio548200_cache.dat");
                // A new PlaylistCacheTask runs on every connection, so the cache records are
                // reconciled each time the screen binds. activity must be assigned before execute
                // because doInBackground reads it without a check.
                cacheTask = new PlaylistCacheTask();
                cacheTask.activity = Audio548200.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                cacheServiceBound = false;
                cacheSession = null;
            }
        };

        // Each tick sets the current time view from blinkVisible and then flips the flag, so the
        // time alternates between visible and invisible. It does nothing while currentTimeView is
        // null.
        blinkHandler = new Blinker(new Runnable() {
            @Override
            public final void run()
            {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = (blinkVisible ? false : true);
                }
            }
        });

        // Each run reads the position once and reposts itself one second later only while the
        // service is playing, so a pause or stop ends the chain after at most one more tick. It
        // does nothing while the service or the seek bar is missing.
        progressUpdater = new Runnable() {
            @Override
            public final void run()
            {
                if (audioService != null && seekBar != null) {
                    int aPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text shows 0:00
                    // instead of a formatted position.
                    if (aPosition != -1) {
                        seekBar.setProgress(aPosition);
                        setCurrentTimeText(TimeFormat.format(aPosition));
                    }
                    else {
                        seekBar.setProgress(aPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. A titled item gives the title, then any of artist, album and year in
     * parentheses joined by commas, then the URL when hasShareableUrl. Example: title Song, artist
     * Ann, no album, year 1999 gives "Song (Ann, 1999)". An untitled item gives only its URL,
     * whether or not it is shareable. The result is formatted through R.string.listening_to even
     * for a null item, which passes an empty title.
     */
    private String buildNowPlayingText(AudioItem aAudioItem)
    {
        String aTitle = "";
        if (aAudioItem != null) {
            aTitle = aAudioItem.title;
            if (aTitle != null && aTitle.length() > 0) {
                // Does the item have an artist, an album, or a year? If so, append them inside parentheses
                boolean aIncludeArtist = aAudioItem.artist != null && aAudioItem.artist.length() > 0;
                boolean aIncludeAlbum = aAudioItem.album != null && aAudioItem.album.length() > 0;
                boolean aIncludeYear = aAudioItem.year != null && aAudioItem.year.length() > 0;
                if (aIncludeArtist || aIncludeAlbum || aIncludeYear) {
                    aTitle += " (";
                    if (aIncludeArtist) {
                        aTitle += aAudioItem.artist;
                        if (aIncludeAlbum) {
                            aTitle += ", " + aAudioItem.album;
                            if (aIncludeYear) {
                                aTitle += ", " + aAudioItem.year;
                            }
                        }
                        else if (aIncludeYear) {
                            aTitle += ", " + aAudioItem.year;
                        }
                    }
                    else if (aIncludeAlbum) {
                        aTitle += aAudioItem.album;
                        if (aIncludeYear) {
                            aTitle += ", " + aAudioItem.year;
                        }
                    }
                    else if (aIncludeYear) {
                        aTitle += aAudioItem.year;
                    }
                    aTitle += ")";
                }
                if (aAudioItem.hasShareableUrl()) {
                    if (aTitle.length() > 0) {
                        aTitle += " ";
                    }
                    aTitle += aAudioItem.url;
                }
            }
            else {
                aTitle = "";
                String aHyperlink = aAudioItem.url;
                if (aHyperlink != null && aHyperlink.length() > 0) {
                    aTitle = aAudioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, aTitle);
    }

    /**
     * Stores the request first so the dialog callbacks, onRequestPermissionsResult and
     * onActivityResult can finish it later. Without WRITE_EXTERNAL_STORAGE it asks, after a
     * rationale dialog when the platform suggests one, and returns; with it already granted it
     * calls setAsRingtone at once with the type matching the code.
     */
    private void requestRingtonePermission(int aRequestCode, int aItemIndex)
    {
        pendingRequestCode = aRequestCode;
        pendingItemIndex = aItemIndex;

        if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user
                // sees the explanation, request the permission.
                DialogInterface.OnClickListener aPositiveButtonHandler =
                    new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        // This listener runs after the method returned, so it asks with
                        // pendingRequestCode, the field stored at entry, rather than a local
                        // value.
                        case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission.
                                ActivityCompat.requestPermissions(Audio548200.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                            break;

                        default: {
                                // Clear the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        } // switch
                    }
                };
                DialogInterface.OnCancelListener aCancelHandler =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                // The same handler serves both buttons of showPermissionDialog, which is why it
                // switches on which; a back press or outside touch goes to aCancelHandler instead.
                showPermissionDialog(getString(R.string.file_save_permission_request), aPositiveButtonHandler, aCancelHandler);
            }
            else {
                // Ask for the permission now. onRequestPermissionsResult
                // handles the user's response.
                ActivityCompat.requestPermissions(this,
                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, aRequestCode);
            }
            return;
        }

        // The permission is granted.
        switch (aRequestCode) {
            // Reached only with the permission already held. An unknown code falls through without
            // action but still clears the pending request below.
            case REQUEST_CODE_RINGTONE_PERMISSION: {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case REQUEST_CODE_NOTIFICATION_PERMISSION: {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case REQUEST_CODE_ALARM_PERMISSION: {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                break;
        }
        // Clear the pending request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /*
     * Loads the playlist from the playlist file if it is not older than the specified number of milliseconds.
     */
    private void loadPlaylistFile(long aMaxAgeInMilliSeconds)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PlaylistManagerReceiver falls back to expandPlaylist on the second. onCreate passes an
        // age of 0 when track info was being shown and 86400000 ms (24 hours) otherwise, and
        // onRestart passes 86400000 ms.
        Intent aIntent = new Intent("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.LOAD", null, Audio548200.this, Audio548200_PlaylistManager.class);
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548200_playlist.json");
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeInMilliSeconds);
        startService(aIntent);
    }

    /*
     * Shows the track info dialog. Use aInfo to optionally show metadata.
     */
    void showTrackInfo(final AudioItem aItem, final TrackResult aInfo)
    {
        // Clears the pending fetch before posting, so a later cancel of the progress dialog finds
        // no task to cancel and leaves the dialogs to the posted runnable.
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Dialog changes are posted to handler, so they run on the main thread that created it
            // even when the result callback arrives on another.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The getting track info dialog is showing, remove it.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // Build the description.
                    String aDescription;
                    // Only an object other than the TrackResult.empty() instance counts as
                    // metadata. Example title with a song title: item title, two line separators,
                    // then the song title.
                    if (aInfo != null && aInfo != TrackResult.empty()) {
                        // Example with a song title: item title, two separators, then the song
                        // title. The description has five lines in order: online or offline, where
                        // status 0 picks offline and any other value online, then current and
                        // unique listeners, peak, maximum and bit rate, with a separator after
                        // each but the last.
                        String aLineSeparator = System.getProperty("line.separator");

                        // Set the title.
                        if (aInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = aItem.title + aLineSeparator + aLineSeparator + aInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = aItem.title;
                        }

                        // Show the Shoutcast metadata.
                        aDescription = "";
                        // Indicate whether the server is up.
                        aDescription += getString(aInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        aDescription += aLineSeparator;
                        // Show the number of listeners.
                        aDescription += getString(R.string.metadata_current_listeners, aInfo.currentListeners, aInfo.uniqueListeners);
                        aDescription += aLineSeparator;
                        // Show the peak listeners.
                        aDescription += getString(R.string.metadata_peak_listeners, aInfo.peakListeners);
                        aDescription += aLineSeparator;
                        // Show the max listeners.
                        aDescription += getString(R.string.metadata_max_listeners, aInfo.maxListeners);
                        aDescription += aLineSeparator;
                        // Show the stream's bit rate.
                        aDescription += getString(R.string.metadata_bitrate, aInfo.bitrate);
                    }
                    else {
                        // No metadata available.
                        trackInfoTitle = aItem.title;
                        aDescription = "";
                    }
                    // Artist, album and year are set empty so onPrepareDialog hides those sections
                    // for this dialog, while the description still comes from the item.
                    trackInfoShoutcast = aDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;
                    trackInfoScrollY = 0;
                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewStatus(aItem.url);
                }
            });
        }
    } // showTrackInfo

    // Used by the track-info helper classes.
    static void finishTrackInfoRequest(Audio548200 aOwner)
    {
        // Each of these three static helpers resets exactly one field of the given instance.
        aOwner.pendingTrackTask = null;
    }

    static void resetTrackInfoScroll(Audio548200 aOwner)
    {
        aOwner.trackInfoScrollY = 0;
    }

    static void clearPendingTrackItem(Audio548200 aOwner)
    {
        aOwner.pendingTrackItem = null;
    }

    // Shuffle modes

    private void updateShuffleIndicator(Playlist.PlaylistMode aShuffleMode)
    {
        // The view is looked up each call, and nothing happens when the layout has no shuffle
        // indicator.
        final ImageButton aShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (aShuffleIndicator != null) {
            switch (aShuffleMode) {
            case SEQUENTIAL: {
                    // Not in shuffle mode. Color the icon as "inactive".
                    aShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    aShuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            // SHUFFLE keeps whatever drawable the view already has and only switches the tint to
            // activeColor; the other cases also reset the drawable to the shuffle icon with the
            // inactive tint.
            case SHUFFLE: {
                    // In shuffle mode. Color the icon as "active".
                    aShuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            default: {
                    aShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    aShuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffling each for SHUFFLE,
     * then saves PLAYLIST_MODE and shows the toast. Choosing SEQUENTIAL only changes the mode
     * field and does not restore an order here.
     */
    private void setShuffleMode(Playlist.PlaylistMode aShuffleMode, String aToastText)
    {
        Playlist aPlaylist;
        // Set the shuffle setting in the playlist, if any.
        if (playlist != null) {
            playlist.playlistMode = aShuffleMode;
            if (aShuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        // Set the playlist in the audio service, if any.
        aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's list is shuffled only when this screen has no list or the two orders
        // differ after the shuffle above. When both fields hold the same object, hasSameOrder
        // holds, so that object is shuffled once, not twice.
        if (aPlaylist != null) {
            aPlaylist.playlistMode = aShuffleMode;
            if (aShuffleMode == Playlist.PlaylistMode.SHUFFLE &&
                (playlist == null || aPlaylist.hasSameOrder(playlist) == false)) {
                aPlaylist.shuffle();
            }
        }
        // Update the indicator.
        updateShuffleIndicator(aShuffleMode);
        // Save the shuffle state.
        SharedPreferences aSharedPreferences = getPrefs();
        if (aSharedPreferences != null) {
            SharedPreferences.Editor aEditor = aSharedPreferences.edit();
            if (aEditor != null) {
                aEditor.putString("PLAYLIST_MODE", aShuffleMode.name());
                // commit writes synchronously before returning. getShuffleMode reads this key, so
                // the indicators, the menu checks and the next toggle all follow the new value.
                aEditor.commit();
            }
        }
        // Show the toast, if any.
        if (aToastText != null && aToastText.length() > 0) {
            showToast(aToastText);
        }
    }

    // Repeat modes

    private void updateRepeatIndicator(Playlist.RepeatMode aRepeatMode)
    {
        // Update the indicator.
        final ImageView aRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (aRepeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon and differ only in tint.
            switch (aRepeatMode) {
            case OFF: {
                    // Not in repeat mode. Color the icon as "inactive".
                    aRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    aRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            case ONE_TRACK: {
                    // In repeat one track mode. Color the icon as "active".
                    aRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    aRepeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            case ALL_TRACKS: {
                    // In repeat all tracks mode. Color the icon as "active".
                    aRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    aRepeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio548200.this, R.attr.colorPrimary));
                    aRepeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            default: {
                    aRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    aRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its setRepeatMode method rather than by
     * changing its playlist's field. The saved REPEAT_MODE is what getRepeatMode returns
     * afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aToastText)
    {
        // Set the repeat mode in the audio service, if any.
        if (audioService != null) {
            audioService.setRepeatMode(aRepeatMode);
        }
        // Set the repeat mode in the playlist, if any.
        if (playlist != null) {
            playlist.repeatMode = aRepeatMode;
        }
        // Update the indicator.
        updateRepeatIndicator(aRepeatMode);
        // Save the repeat state.
        SharedPreferences aSharedPreferences = getPrefs();
        if (aSharedPreferences != null) {
            SharedPreferences.Editor aEditor = aSharedPreferences.edit();
            if (aEditor != null) {
                aEditor.putString("REPEAT_MODE", aRepeatMode.name());
                aEditor.commit();
            }
        }
        // Show the toast, if any.
        if (aToastText != null && aToastText.length() > 0) {
            showToast(aToastText);
        }
    }

    // Updates both the shuffle and the repeat indicators.
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Show permission dialog
    private void showPermissionDialog(
        String aMessage,
        DialogInterface.OnClickListener aHandler,
        DialogInterface.OnCancelListener aCancelHandler)
    {
        // Both buttons get aHandler, so it must tell BUTTON_POSITIVE from BUTTON_NEGATIVE by
        // which; dismissal with back or an outside touch goes to aCancelHandler.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(aMessage)
            .setPositiveButton(android.R.string.ok, aHandler)
            .setNegativeButton(android.R.string.cancel, aHandler)
            .setOnCancelListener(aCancelHandler)
            .create()
            .show();
    }

    // Show playing and paused buttons
    private void updatePlayPauseButtons(boolean aPlaying)
    {
        // The pause button shows only while playing and while this screen's list is the service's
        // list; when the service plays another list, play is shown even during playback.
        boolean aShowPause = aPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (aShowPause) {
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
            if (aShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    // HTML tasks

    volatile String lastFailedUrl;

    private boolean isNewStatus(String aUri)
    {
        // True for a non-null URI that differs from lastFailedUrl. lastFailedUrl is volatile, so a
        // write from another thread is visible here.
        return aUri != null && aUri.equals(lastFailedUrl) == false;
    }

    // Returns whether the cached file at the given path exists.
    private boolean cachedFileExists(String aPath)
    {
        // False without a cache service or with a null or empty path. The path is resolved through
        // getCachePath before the file is checked.
        return audioCacheService != null && aPath != null && aPath.length() > 0 &&
                    new File(audioCacheService.getCachePath(aPath)).exists();
    }

    /**
     * Null or empty messages are ignored. The toast is created lazily on first use and then reused
     * for every later message.
     */
    private void showToast(String aMessage)
    {
        if (aMessage != null && aMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(aMessage);
                toast.show();
            }
        }
    }

    // Asks the user to allow the app to modify system settings.

    private void requestWriteSettingsPermission(int aRequestCode, int aItemIndex)
    {
        // Stores the request, then asks the user to allow system-settings changes. On OK the
        // system screen opens with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult rechecks
        // canWriteSettings and continues through requestRingtonePermission with the stored code
        // and index.
        pendingRequestCode = aRequestCode;
        pendingItemIndex = aItemIndex;

        DialogInterface.OnClickListener aShowWriteSettingsIntentHandler =
            new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                        // Open the write settings screen.
                        Intent aShowWriteSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open for this app.
                        aShowWriteSettingsIntent.setData(Uri.parse("package:com.dravabex.rayvannymusic"));
                        startActivityForResult(aShowWriteSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE: {
                        // Clear the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                    break;

                default: {
                        // Clear the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                } // switch
            }
        };
        DialogInterface.OnCancelListener aCancelHandler =
            new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Clear the pending request.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), aShowWriteSettingsIntentHandler, aCancelHandler);
    } // requestWriteSettingsPermission


    // Apply theme colors
    private void applyThemeColors(int aSwatch)
    {
        // -1 means no swatch: the active color then comes from the toolbar theme's primary color
        // and stays unchanged when no toolbar theme resolves. The inactive color is derived from
        // the active one through that theme, or equals it without one. Shuffle and repeat start
        // with the inactive tint until their update methods recolour them by mode.
        if (aSwatch == -1) {
            // We couldn't get the swatch, pick a color based on the toolbar background.
            int aToolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (aToolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, aToolbarThemeResId));
            }
        }
        else {
            activeColor = aSwatch;
        }
        inactiveColor = activeColor;
        int aToolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (aToolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, aToolbarThemeResId), activeColor);
        }

        ImageView aPlay = (ImageView) findViewById(R.id.play);
        if (aPlay != null) {
            aPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView aPause = (ImageView) findViewById(R.id.pause);
        if (aPause != null) {
            aPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView aTitle = (TextView) findViewById(R.id.track_title);
        if (aTitle != null) {
            aTitle.setTextColor(activeColor);
        }

        TextView aCurrentTime = (TextView) findViewById(R.id.time_current);
        if (aCurrentTime != null) {
            aCurrentTime.setTextColor(activeColor);
        }

        ImageView aPrev = (ImageView) findViewById(R.id.prev);
        if (aPrev != null) {
            aPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView aNext = (ImageView) findViewById(R.id.next);
        if (aNext != null) {
            aNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView aShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (aShuffle != null) {
            aShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView aRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (aRepeat != null) {
            aRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView aTotalTime = (TextView) findViewById(R.id.time_total);
        if (aTotalTime != null) {
            aTotalTime.setTextColor(activeColor);
        }
    } // applyThemeColors

    /*
     * Sets the item at aIndex in the playlist as the type of ring tone sound.
     */
    private void setAsRingtone(int aIndex, int aRingtoneType)
    {
        // We must have external storage to set the ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: storage mounted, playlist present, valid index, not a live
            // stream, and telephony for the ringtone type. The first failure shows a long toast
            // and starts nothing; otherwise SetRingtoneService gets the item, the playlist folder
            // and the type, and replies with a local broadcast.
            AudioItem aAudioItem = null;
            if (playlist != null) {
                // An invalid index gives a null item and the could-not-get-item toast, without
                // starting the service.
                aAudioItem = (playlist.isValidIndex(aIndex) ? playlist.getItem(aIndex) : null);
                if (aAudioItem != null) {
                    // This can't be done with Live streams.
                    if (aAudioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws IllegalArgumentException for any type other
                        // than the three RingtoneManager constants, so every caller must pass one
                        // of them.
                        Toast.makeText(Audio548200.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(aRingtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds can
                    // still be set on devices without it.
                    if (!hasTelephony() && aRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones can't be set on devices without telephony.
                        Toast.makeText(Audio548200.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the SetRingtoneService to do the work.
                    Intent aIntent = new Intent(Audio548200.this, SetRingtoneService.class);
                    // The item goes into the intent whole, so AudioItem must be Parcelable or
                    // Serializable for putExtra to accept it.
                    aIntent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_ITEM", aAudioItem);
                    aIntent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    aIntent.putExtra("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);
                    startService(aIntent);
                }
                else {
                    // Show an error toast.
                    Toast.makeText(Audio548200.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Show an error toast.
                Toast.makeText(Audio548200.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No external storage, show a toast.
            Toast.makeText(Audio548200.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(aRingtoneType)), Toast.LENGTH_LONG).show();
        }
    } // setAsRingtone

    //
    // UI helpers
    //

    /*
     * Fills in the total time text view.
     */
    private void setTotalTimeText(String aTimeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(aTimeText);
        }
    }

    /*
     * Plays the track at the specified index, in the current playlist.
     */
    private void playTrackAt(int aIndex)
    {
        // Moves the playlist's index first, then hands the whole list to the service and sends a
        // play intent carrying TRACK_INDEX. When the adapter is missing or returns no item, or no
        // service is bound, only the index changes and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(aIndex);
        }

        // The item is looked up through the adapter rather than the playlist, and recyclerView is
        // used without a null check.
        PlaylistAdapter aAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem aAudioItem = aAdapter != null ? aAdapter.getItem(aIndex) : null;
        if (aAudioItem != null && audioService != null) {
            // Set the playlist in the audio service.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            // Start playing the selected track.
            Intent aPlayTrackIntent = new Intent(audioService.getPlayAction(), null, Audio548200.this, audioService.getClass());
            aPlayTrackIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", aIndex);
            startService(aPlayTrackIntent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // Request a binding.
            if (audioServiceBound == false) {
                // Binding uses the play intent itself and then returns; onServiceConnected
                // refreshes the controls once the bind completes.
                audioServiceBinding = true;
                bindService(aPlayTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Refresh the player controls.
            refreshControls();
        }
    } // playTrackAt

    /*
     * Fills in the current time text view.
     */
    private void setCurrentTimeText(String aTimeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(aTimeText);
        }
    }

    private static String getAnalyticsEventName()
    {
        // Yields "audio_event", since the lower-cased prefix is joined to "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int aPosition)
    {
        // Negative positions are ignored, so a click that maps to no row plays nothing.
        if (aPosition < 0) {
            return;
        }
        // Play the selected track.
        playTrackAt(aPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /*
     * Fills the context menu for the item at the given index in the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu aContextMenu, int aIndex)
    {
        // Each entry carries its action as the group id and the playlist index as the item id,
        // which onContextItemSelected reads back. Track info needs a non-null item, the ringtone
        // entry needs telephony, and the cache entries need a cacheable, non-live item with
        // caching enabled. Play, pause, stop and restart are added for every valid index.
        if (playlist == null || playlist.isValidIndex(aIndex) == false) {
            return;
        }
        AudioItem aAudioItem = playlist.getItem(aIndex);
        if (aAudioItem != null) {
            // Set the menu header.
            aContextMenu.setHeaderTitle(aAudioItem.title);
            aContextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, aIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // Set the menu header.
            aContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones can only be set on devices with telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            aContextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, aIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            aContextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, aIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            aContextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, aIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            aContextMenu.add(CONTEXT_MENU_GROUP_SHARE, aIndex, 0, R.string.audio_context_menu_share);
        }
        if (aAudioItem != null && aAudioItem.isCacheable() && aAudioItem.type.isLiveStream() == false && CacheSettings.isEnabled()) {
            aContextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, aIndex, 0, R.string.audio_context_menu_download_and_play);
            aContextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD, aIndex, 0, R.string.audio_context_menu_download);
            aContextMenu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, aIndex, 0, R.string.audio_context_menu_cancel_download);
            aContextMenu.add(CONTEXT_MENU_GROUP_DELETE_CACHE_ITEM, aIndex, 0, R.string.audio_context_menu_delete_download);
        }
        aContextMenu.add(CONTEXT_MENU_GROUP_START_TRACK, aIndex, 0, R.string.audio_context_menu_play);
        aContextMenu.add(CONTEXT_MENU_GROUP_PAUSE_TRACK, aIndex, 0, R.string.audio_context_menu_pause);
        aContextMenu.add(CONTEXT_MENU_GROUP_STOP_TRACK, aIndex, 0, R.string.audio_context_menu_stop);
        aContextMenu.add(CONTEXT_MENU_GROUP_RESET_TRACK, aIndex, 0, R.string.audio_context_menu_restart);
    } // onCreateItemContextMenu

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio548200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from a string-array resource on each call.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * Returns the ring tone type name.
     */
    private String getRingtoneTypeName(int aRingtoneType)
    {
        // Maps the three RingtoneManager type constants to display strings for the toasts in
        // setAsRingtone; any other value throws.
        String aRingtoneTypeName;

        switch (aRingtoneType) {

        case RingtoneManager.TYPE_ALARM: {
                aRingtoneTypeName = getString(R.string.alarm_sound);
            }
            break;

        case RingtoneManager.TYPE_NOTIFICATION: {
                aRingtoneTypeName = getString(R.string.notification_sound);
            }
            break;

        case RingtoneManager.TYPE_RINGTONE: {
                aRingtoneTypeName = getString(R.string.ringtone);
            }
            break;

        default: {
                throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
            }
        }
        return aRingtoneTypeName;
    } // getRingtoneTypeName

    /*
     * Sets the title text view to the given text.
     */
    private void setTrackTitle(String aTitleText)
    {
        // statusText is stored even when the view cannot be found, because the receivers and
        // refreshControls compare against it to decide whether to overwrite the title.
        statusText = aTitleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(aTitleText);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable only when the theme checker matches "material".
        return themeChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Expands the playlist, which also starts the playlist manager service.
    private void expandPlaylist()
    {
        // Builds a playlist with the fixed name, the saved modes and this class's name as id, and
        // hands it to the manager through setCurrentPlaylist. The intent passes the four track
        // resource array ids, the json file name and SAVE_AFTER_EXPANDING, and
        // PlaylistManagerReceiver takes the result on PLAYLIST_EXPANDED or clears the spinner on
        // ERROR.
        Intent aIntent = new Intent("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548200_PlaylistManager.class);
        Playlist.PlaylistExpander aPlaylistExpander = new Playlist.PlaylistExpander(this);
        aPlaylistExpander.name = "Audio548200/playlist_990684_683406_548200";
        aPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        aPlaylistExpander.playlistMode = getShuffleMode();
        aPlaylistExpander.repeatMode = getRepeatMode();
        // The id is this class's name, the same id onCreate uses for a playlist built directly
        // from resources.
        aPlaylistExpander.id = getClass().getName();
        // Hand the playlist to the service through a setter instead of the intent.
        Audio548200_PlaylistManager.setCurrentPlaylist(aPlaylistExpander.build());
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548200_track_files);
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548200_track_titles);
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548200_track_descriptions);
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548200_track_types);
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548200_playlist.json");
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(aIntent);
        // Expanding may take a while, so show a progress action icon.
        showRefreshAction();
    }

    /**
     * Creates the adapter once, passing this activity three times as listener arguments, and later
     * only swaps its playlist. It then scrolls to listIndex saved by savePlaybackState and finally
     * handles a pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // Nothing is done when the list view is missing, including the auto-play handling below.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                        Audio548200.this,
                        Audio548200.this,
                        Audio548200.this,
                        playlist,
                        R.layout.audio_list_row_audio548200));
        }

        else {
            PlaylistAdapter aAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (aAdapter != null) {
                aAdapter.setPlaylist(playlist);
            }
        }

        // Scroll the playlist to the saved position.
        SharedPreferences aSharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (aSharedPrefs != null) {
            // listIndex is the first fully visible row saved on pause, 0 when nothing was saved.
            int aFirstVisibleItem = aSharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(aFirstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean aIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so this plays when the service is stopped,
                // whatever list it holds, or when it is paused on a different list. A service
                // playing, or paused on this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && aIsPlaylist == false) {
                    // Start the service and play the selected track.
                    playTrackAt(autoPlayTrack);
                }
                // Consumed here even when nothing plays, so the request is not retried on a later
                // refresh or reconnect.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean aIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && aIsPlaylist == false) {
                    // Start the service and play the first track in the list.
                    playTrackAt(0);
                }
            }
            else {
                // Reached only when neither auto-play flag is set. Returning here skips the
                // autoPlayPending reset below.
                return;
            }
            autoPlayPending = false;
        }
    } // refreshPlaylistAdapter

    //
    // SharedPreferences helpers
    //
    private SharedPreferences getPrefs()
    {
        // The mode keys REPEAT_MODE and PLAYLIST_MODE live in this named file, apart from
        // getPreferences, which holds listIndex and the other scroll and player values.
        return getSharedPreferences("com.dravabex.rayvannymusic.AudioActivity", MODE_PRIVATE);
    }

    //
    // Playlist and player state helpers
    //

    // Gets the repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
        // The default passed to getString is OFF.name(), so valueOf never yields null. The
        // fallbacks below run only when getPrefs returns null. valueOf throws
        // IllegalArgumentException if a stored name is not a RepeatMode constant, so renaming a
        // constant breaks existing preferences.
        Playlist.RepeatMode aRepeatMode = null;
        SharedPreferences aSharedPrefs = getPrefs();
        if (aSharedPrefs != null) {
            String aRepeatModeName = aSharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            aRepeatMode = Playlist.RepeatMode.valueOf(aRepeatModeName);
        }
        if (aRepeatMode == null) {
            if (playlist != null) {
                aRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                aRepeatMode = audioService.getRepeatMode();
            }
            else {
                aRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return aRepeatMode;
    }

    // Gets the shuffle mode
    private Playlist.PlaylistMode getShuffleMode()
    {
        // Same lookup as getRepeatMode with the PLAYLIST_MODE key and a SEQUENTIAL default.
        // valueOf never yields null here, so the fallbacks run only when getPrefs returns null,
        // and a stored name that is no PlaylistMode constant throws.
        Playlist.PlaylistMode aShuffleMode = null;
        SharedPreferences aSharedPrefs = getPrefs();
        if (aSharedPrefs != null) {
            String aShuffleModeName = aSharedPrefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            aShuffleMode = Playlist.PlaylistMode.valueOf(aShuffleModeName);
        }
        if (aShuffleMode == null) {
            if (playlist != null) {
                aShuffleMode = playlist.playlistMode;
            }
            else if (audioService != null) {
                aShuffleMode = audioService.getPlaylistMode();
            }
            else {
                aShuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return aShuffleMode;
    }

    /**
     * Every write sits inside the layout-manager check, so nothing is saved before onCreate sets
     * it. A -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is
     * stored as 0.
     */
    private void savePlaybackState()
    {
        // Save the list's current scroll position.
        if (layoutManager != null) {
            int aFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (aFirstVisibleItem == -1) {
                aFirstVisibleItem = 0;
            }
            SharedPreferences aSharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (aSharedPrefs != null) {
                SharedPreferences.Editor aEditor = aSharedPrefs.edit();
                if (aEditor != null) {
                    aEditor.putInt("listIndex", aFirstVisibleItem);
                    if (playlist != null) {
                        aEditor.putString("playerState", playlist.playerState.name());
                        aEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    aEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSamePlaylist accepts, even if it is paused or
     * stopped. The seek bar, the buttons, prev and next, and the receivers use it to decide
     * whether the service's state applies to this screen.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Returns true if the operating system settings allow the app to write settings.
    private boolean canWriteSettings()
    {
        boolean aCanWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow on, apps need the write settings permission to change sounds.
            aCanWriteSettings = Settings.System.canWrite(this);
        }
        else {
            aCanWriteSettings = true;
        }
        return aCanWriteSettings;
    }

    // Returns whether the device has telephony (or the telephony service is unavailable).
    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is returned, so the ringtone entry stays
        // offered in that case.
        boolean aHasTelephony = true;

        TelephonyManager aTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (aTeleManager != null) {
            aHasTelephony = aTeleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return aHasTelephony;
    }

    private void showRefreshAction()
    {
        // The refresh item may not exist yet. If so set the startProgressWhenReady
        // flag so it is started when the menu is created.
        if (refreshItem != null) {
            // The action view from R.layout.refresh_progress replaces the refresh icon until
            // hideRefreshAction clears it.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Also drops startProgressWhenReady, so a menu created later does not restart the spinner
        // after expansion has ended.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. With this screen's list in the service it loads
     * the maximum, progress, title and total time when prepared and installs the seek listener;
     * otherwise it disables the bar, shows 0:00 and the no-track title, stops blinking and rebinds
     * the list.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Set the length of the seekbar to the track's duration.
                    seekBar.setMax(audioService.getDuration());
                    // Set the title.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        // The title is overwritten only when no view is cached yet, nothing was
                        // shown, or it reads no-track, so an error message from an ERROR broadcast
                        // survives a refresh while the cached view remains.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set the progress to the current position.
                    int aPosition = audioService.getPosition();
                    String aPositionText;
                    if (aPosition != -1) {
                        seekBar.setProgress(aPosition);
                        aPositionText = TimeFormat.format(aPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        aPositionText = "0:00";
                    }
                    setCurrentTimeText(aPositionText);
                    // Set the total time.
                    int aDuration = audioService.getDuration();
                    setTotalTimeText(aDuration != -1 ? TimeFormat.format(aDuration) : "0:00");
                    // If the player is playing, start progress updates.
                    if (audioService.isPlaying()) {
                        // Starts the one-second updates that progressUpdater keeps reposting while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Add the seek handler.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // The listener is replaced on every refresh. Only drags by the user
                            // seek, and only while this list is the service's, but the time text
                            // follows the thumb in either case.
                            if (fromUser && audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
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
                // Make sure the play button is correct.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Show nothing's being played.
                seekBar.setEnabled(false);
                // The adapter is rebound only in this idle branch, so rows drop any playing marks
                // when the service is not on this list.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Refresh the adapter.
                RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
                if (aAdapter != null) {
                    aAdapter.notifyDataSetChanged();
                }
            }
        }
    } // refreshControls

    // Resets the seek bar and the current time.
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void savePlaylist()
    {
        // Save the playlist to file.
        Intent aIntent = new Intent("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.action.SAVE", null, Audio548200.this, Audio548200_PlaylistManager.class);
        // Like expandPlaylist, this hands the playlist over through
        // Audio548200_PlaylistManager.setCurrentPlaylist, not through the intent.
        aIntent.putExtra("com.dravabex.rayvannymusic.PlaylistManager.extra.FILENAME", "Audio548200_playlist.json");
        // Hand the playlist to the service so it doesn't have to be put in the intent.
        Audio548200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(aIntent);
    }

    // Merges the loaded playlist with the player state and current track of the audio service.
    private void mergeLoadedPlaylist(Playlist aLoadedPlaylist)
    {
        // Moves the service's position into the freshly loaded list. Both callers assign playlist
        // to aLoadedPlaylist before calling, so the matches test compares the service's list with
        // the loaded one. A missing service list skips the merge and simply hands the loaded list
        // over.
        if (audioService != null && aLoadedPlaylist != null) {
            Playlist aServicePlaylist = audioService.getPlaylist();
            if (aServicePlaylist != null) {
                Playlist.sync();
                if (!aServicePlaylist.matches(playlist)) {
                    if (!aServicePlaylist.isSamePlaylist(aLoadedPlaylist)) {
                        // A service list from a different playlist returns before setPlaylist, so
                        // the service keeps playing its own list and the loaded one keeps its
                        // stored index.
                        return;
                    }
                    // Find the service's current track in the loaded playlist.
                    int aIndex = aServicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only while it points at the
                    // service's current item. Otherwise the current item is searched in the loaded
                    // list by item, then by URL; -1 from both leaves the loaded index unchanged
                    // because isValidIndex rejects it.
                    if (aIndex == -1 || !AudioItem.areSame(aServicePlaylist.getItem(aIndex), audioService.getCurrentItem())) {
                        AudioItem aCurrentItem = audioService.getCurrentItem();
                        if (aCurrentItem != null) {
                            aIndex = aLoadedPlaylist.indexOf(aCurrentItem);
                            if (aIndex == -1) {
                                aIndex = aLoadedPlaylist.indexOfUrl(aCurrentItem.url);
                            }
                        }
                        else {
                            aIndex = -1;
                        }
                    }
                    if (aLoadedPlaylist.isValidIndex(aIndex)) {
                        aLoadedPlaylist.setCurrentIndex(aIndex);
                    }
                }
                // The loaded list takes the service's playback state whenever the service has a
                // list, including when the lists matched and no index search ran.
                aLoadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(aLoadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /*
     * Starts blinking the current time text.
     */
    private void startTimeBlink()
    {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /*
     * Stops blinking the current time text and shows it.
     */
    private void stopTimeBlink()
    {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
        // Only the write-settings return is handled here. If the user allowed the change, the
        // stored ringtone request continues to the storage permission step; otherwise it is
        // dropped. Every result still goes to super.
        if (aRequestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue with the pending request.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                // Clear the pending request.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(aRequestCode, aResultCode, aData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem aMenuItem)
    {
        // The item id is the playlist index set by onCreateItemContextMenu. An id of -1 or an
        // unknown group goes to super, while every handled group returns true even when its checks
        // let it do nothing.
        int aItemId = aMenuItem.getItemId();
        if (aItemId != -1) {
            switch (aMenuItem.getGroupId()) {

            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem aAudioItem = playlist.getItem(aItemId);
                        if (aAudioItem != null) {
                            aAudioItem.type.isLiveStream();
                            // Save the audio item and show the Getting Track Info dialog.
                            pendingTrackItem = aAudioItem;
                            // onPrepareDialog starts the fetch for pendingTrackItem when this
                            // progress dialog is shown, so the field must be set before
                            // showDialog.
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE: {
                    // Change the ring tone to the selected item.
                    if (ringtoneMenuEnabled) {
                        // Settings permission is checked first and requestRingtonePermission then
                        // checks storage permission, so one ringtone change can need two grants,
                        // in that order. The same pattern follows for the notification and alarm
                        // groups.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_RINGTONE_PERMISSION, aItemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, aItemId);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    // Change the notification sound to the selected item.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_NOTIFICATION_PERMISSION, aItemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, aItemId);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                    // Change the alarm sound to the selected item.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_ALARM_PERMISSION, aItemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, aItemId);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE: {
                    // Show a "Share" chooser for the selected item.
                    if (shareMenuEnabled) {
                        Intent aIntent = null;
                        if (playlist != null) {
                            AudioItem aAudioItem = playlist.getItem(aItemId);
                            if (aAudioItem != null) {
                                // Uses the same text builder as the options-menu share takes when
                                // no track is prepared; an empty result falls back to the accent
                                // color's name inside listening_to.
                                String aSubject = buildNowPlayingText(aAudioItem);
                                if (aSubject.length() == 0) {
                                    aSubject = getString(R.string.listening_to, AccentColors.getName(Audio548200.this, accentColor));
                                }
                                aIntent = new Intent("android.intent.action.SEND");
                                aIntent.setType("text/plain");
                                aIntent.putExtra(android.content.Intent.EXTRA_TEXT, aSubject);
                            }
                            else {
                                // Show an error toast.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // Show an error toast.
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (aIntent != null) {
                            startActivity(aIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    // Download the selected item and play it when it is downloaded.
                    if (playlist != null) {
                        AudioItem aAudioItem = playlist.getItem(aItemId);
                        if (aAudioItem != null &&
                            aAudioItem.isCacheable() &&
                            aAudioItem.type.isLiveStream() == false) {

                            // Builds a play intent for AudioService carrying the track index, the
                            // playlist id, the manager's action prefix, the item title and a
                            // PendingIntent that loads the saved playlist file, wraps it in a
                            // PendingIntent with its own request code, and gives it to the cache
                            // service with the download request.
                            int aAutoPlayId = IdGenerator.next();
                            Playlist aPlaylist = playlist;
                            String aItemTitle = aAudioItem.title;

                            Intent aAutoPlayIntent = new Intent("com.dravabex.rayvannymusic.audio.action.PLAY", null, this, AudioService.class);
                            aAutoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", aItemId);
                            aAutoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                            if (aPlaylist != null) {
                                aAutoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_ID", aPlaylist.id);
                            }
                            aAutoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_MANAGER_PREFIX", Audio548200_PlaylistManager.getActionPrefix());
                            if (aItemTitle != null && aItemTitle.isEmpty() == false) {
                                aAutoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.TITLE", aItemTitle);
                            }

                            // Lets the audio service load the saved playlist.
                            Intent aPlaylistLoadIntent = Audio548200_PlaylistManager.createLoadIntent(this, "Audio548200_playlist.json");
                            // The load intent gets its own request code from IdGenerator.next,
                            // separate from aAutoPlayId, so the two PendingIntents are created
                            // independently.
                            aAutoPlayIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), aPlaylistLoadIntent, 0));

                            PendingIntent aAutoPlayPendingIntent =
                                PendingIntent.getService(this, aAutoPlayId, aAutoPlayIntent, 0);
                            if (aAutoPlayPendingIntent != null) {
                                // A bound cache service takes the request directly; without one
                                // the same request goes out as a DOWNLOAD intent with the AUTOPLAY
                                // flag and the play PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(aAudioItem.url, false, true, aAutoPlayPendingIntent);
                                }
                                else {
                                    // Start the service.
                                    Intent aDownloadIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    aDownloadIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", aAudioItem.url);
                                    aDownloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", true);
                                    aDownloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY_INTENT", aAutoPlayPendingIntent);
                                    startService(aDownloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                // We can't autoplay without the audio service.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    // Download the selected item.
                    if (playlist != null) {
                        AudioItem aAudioItem = playlist.getItem(aItemId);
                        if (aAudioItem != null &&
                            aAudioItem.isCacheable() &&
                            aAudioItem.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(aAudioItem.url);
                            }
                            else {
                                Intent aDownloadIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                aDownloadIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", aAudioItem.url);
                                aDownloadIntent.putExtra("com.dravabex.rayvannymusic.extra.AUTOPLAY", false);
                                startService(aDownloadIntent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancel needs the bound cache service; unlike download and delete it has no
                    // intent fallback, so nothing happens before the service connects.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem aAudioItem = playlist.getItem(aItemId);
                        if (aAudioItem != null) {
                            audioCacheService.cancelDownload(aAudioItem.url);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_START_TRACK:
            case CONTEXT_MENU_GROUP_QUEUE_TRACK: {
                    // Start playing the selected track.
                    playTrackAt(aItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case CONTEXT_MENU_GROUP_PAUSE_TRACK: {
                    // Pause the current track.
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(aItemId)) {
                        // Pause and stop act only on the row that is the current index of the list
                        // the service is playing; any other row does nothing.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent aPauseTrackIntent = new Intent(audioService.getPauseAction(), null, Audio548200.this, audioService.getClass());
                        startService(aPauseTrackIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP_TRACK: {
                    // Stop the current track.
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(aItemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent aStopTrackIntent = new Intent(audioService.getStopAction(), null, Audio548200.this, audioService.getClass());
                        startService(aStopTrackIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RESET_TRACK: {
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {
                        boolean aChanged = false;
                        // Restart seeks the service to 0 for the playing row and also zeroes the
                        // saved progress keyed by getTrackKey. For any other row it only zeroes
                        // the saved progress, which needs the cache service. The rows are rebound
                        // only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(aItemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackKey(aItemId), 0);
                            }
                            aChanged = true;
                        }
                        else if (audioCacheService != null) {
                            // getTrackKey, not the URL, keys the saved progress.
                            audioCacheService.setProgress(playlist.getTrackKey(aItemId), 0);
                            aChanged = true;
                        }

                        if (aChanged) {
                            RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
                            if (aAdapter != null) {
                                aAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DELETE_CACHE_ITEM: {
                    // Delete the selected item from the cache.
                    if (playlist != null) {
                        AudioItem aAudioItem = playlist.getItem(aItemId);
                        if (aAudioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(aAudioItem.url);
                            }
                            else {
                                Intent aDeleteIntent = new Intent("com.dravabex.rayvannymusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                aDeleteIntent.putExtra("com.dravabex.rayvannymusic.extra.FROM_URI", aAudioItem.url);
                                startService(aDeleteIntent);
                            }
                        }
                    }
                }
                break;

            default: {
                    return super.onContextItemSelected(aMenuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(aMenuItem);
    } // onContextItemSelected

    @Override
    public void onClick(View aView)
    {
        if (aView != null) {
            int viewId = aView.getId();
            // Play hands this screen's list to the service first, then plays its current index, or
            // 0 without a list. It needs a bound service; without one the tap is ignored.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    // Start playing the current track.
                    Intent aStartIntent = new Intent(
                                        audioService.getPlayAction(),
                                        null,
                                        Audio548200.this,
                                        audioService.getClass());
                    aStartIntent.putExtra("com.dravabex.rayvannymusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    aStartIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
                    startService(aStartIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause the current track.
                    Intent aPauseIntent = new Intent(audioService.getPauseAction(), null,
                                        Audio548200.this, audioService.getClass());
                    startService(aPauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop playing.
                    Intent aStopIntent = new Intent(audioService.getStopAction(), null,
                                        Audio548200.this, audioService.getClass());
                    startService(aStopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays another list, prev and next only move this list's index
                // and rebind the rows, without starting playback.
                if (isServicePlayingPlaylist()) {
                    // Go to the previous track.
                    Intent aIntent = new Intent(audioService.getPreviousAction(), null, Audio548200.this, audioService.getClass());
                    startService(aIntent);
                }
                else {
                    if (playlist != null) {
                        // Move to the previous track in the playlist only.
                        playlist.previous();
                        RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
                        if (aAdapter != null) {
                            aAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // Show an error toast.
                        Toast.makeText(Audio548200.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    // Go to the next track.
                    Intent aIntent = new Intent(audioService.getNextAction(), null, Audio548200.this, audioService.getClass());
                    startService(aIntent);
                }
                else {
                    if (playlist != null) {
                        // Move to the next track in the playlist only.
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
                        if (aAdapter != null) {
                            aAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // Show an error toast.
                        Toast.makeText(Audio548200.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    // Shuffle toggles between the two modes read from preferences, so any mode
                    // other than SEQUENTIAL turns shuffle off.
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Set the next repeat mode.
                Playlist.RepeatMode aMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, saving each step
                // through setRepeatMode.
                switch (aMode) {
                case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is created first, and the controls stub is inflated before the button
        // lookups below.
        super.onCreate(savedInstanceState);

        // Get the local broadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548200_activity_title);

        // Initialize the controls, if any.
        ViewStub aControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // A null result from inflate hides the stub; the lookups below then find no buttons and
        // skip their listeners.
        if (aControlsStub != null) {
            aControlsStub.setLayoutResource(R.layout.music_controls);
            aControlsStub.setInflatedId(View.NO_ID);
            if (aControlsStub.inflate() == null) {
                aControlsStub.setVisibility(View.GONE);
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

        ImageButton aPrevButton = (ImageButton) findViewById(R.id.prev);
        if (aPrevButton != null) {
            aPrevButton.setOnClickListener(this);
        }

        ImageButton aNextButton = (ImageButton) findViewById(R.id.next);
        if (aNextButton != null) {
            aNextButton.setOnClickListener(this);
        }

        ImageButton aShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (aShuffleIndicator != null) {
            aShuffleIndicator.setOnClickListener(this);
        }

        ImageButton aRepeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (aRepeatIndicator != null) {
            aRepeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in many later methods, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean aGettingTrackInfo = false;
        // Restores the track-info text, the title and the refresh flags after recreation. A
        // non-null pendingTrackItem marks a fetch that was still running, and it forces a fresh
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            aGettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            // Get the status.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // If the activity was started to auto play a track, get the intent extra.
        Intent aIntent = getIntent();
        if (aIntent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation does not replay the
            // track. autoPlayPending is forced false in all cases.
            autoPlayTrack = savedInstanceState == null ? aIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            aIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy loading or expanding, no new request is sent and the result
        // arrives through PlaylistManagerReceiver. Otherwise expandable playlists load from the
        // saved file and other playlists are built here from the resource arrays.
        if (Audio548200_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548200_track_types, R.array.Audio548200_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; reload it unconditionally if track info is being shown.
                needRefreshAction = true;
                // An age of 0 is passed while the info dialog was showing or its fetch was
                // pending; otherwise 86400000 ms (24 hours).
                long aMaxAgeInMilliSeconds = showingTrackInfo || aGettingTrackInfo ? 0L : 86400000L;
                loadPlaylistFile(aMaxAgeInMilliSeconds);
            }
            else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same name and id as in expandPlaylist, so both paths describe the same
                // playlist.
                expander.name = "Audio548200/playlist_990684_683406_548200";
                expander = expander.fromResources(this,
                    R.array.Audio548200_track_files,
                    R.array.Audio548200_track_titles,
                    R.array.Audio548200_track_descriptions,
                    R.array.Audio548200_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed from resources; after recreation
            // the values restored from the bundle are kept. The spinner is shown again only while
            // expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548200_track_types, R.array.Audio548200_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio548200_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make the volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display aDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (aDisplay != null) {
            lastRotation = aDisplay.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    } // onCreate


    /*
     * Creates the dialogs used in this activity. onPrepareDialog fills them in before they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int aId)
    {
        switch (aId) {
        case TRACK_INFO_DIALOG_ID: {
                LayoutInflater aInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read from it later.
                trackInfoView = aInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                                        .setTitle(R.string.audio_context_menu_track_info)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                // Both OK and cancel clear showingTrackInfo, which
                                                // onSaveInstanceState writes out so recreation knows
                                                // whether the dialog was up.
                                                @Override
                                                public final void onClick(DialogInterface dialog, int which)
                                                {
                                                    // Indicate the dialog has been dismissed.
                                                    showingTrackInfo = false;
                                                }
                                            })
                                        .setOnCancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public final void onCancel(DialogInterface dialog)
                                                {
                                                    // Indicate the dialog has been canceled.
                                                    showingTrackInfo = false;
                                                }
                                            })
                                        .create();
            }

        case GETTING_TRACK_INFO_DIALOG_ID: {
                // Show a spinner while getting the track's metadata.
                ProgressDialog aProgressDialog = new ProgressDialog(this);
                aProgressDialog.setMessage(getString(R.string.getting_track_info));
                aProgressDialog.setIndeterminate(true);
                aProgressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // If still getting the item info, stop the task.
                        if (pendingTrackTask != null) {
                            // Cancelling the running task with interruption, then clearing the
                            // pending fields, keeps a late result from reopening the info dialog
                            // through the cleared item.
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                return aProgressDialog;
            }

        default: {
                return super.onCreateDialog(aId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu)
    {
        MenuInflater aMenuInflater = getMenuInflater();
        aMenuInflater.inflate(R.menu.audio_list_options_menu, aMenu);

        // Share is shown as an action only while shareActionEnabled; otherwise its menu item is
        // removed.
        if (shareActionEnabled) {
            // Show the share action.
            MenuItem aShareItem = aMenu.findItem(R.id.share);
            if (aShareItem != null) {
                aShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (aShareItem != null) {
                    aShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    aShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share menu item.
            aMenu.removeItem(R.id.share);
        }

        // Show the refresh action if we should refresh the playlist.
        if (needRefreshAction) {
            // The refresh item is kept only while needRefreshAction holds. If expansion started
            // before the menu existed, startProgressWhenReady makes the spinner appear now.
            refreshItem = aMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // The menu is now available. Start the progress icon animation.
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            // Remove the refresh menu item.
            aMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(aMenuInflater, aMenu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout aAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, aAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata task and stops blinking. audioService is cleared here rather than
        // in onStop, so it stays set between onStop and onDestroy.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        if (blinkHandler != null) blinkHandler.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem)
    {
        boolean aHandled = false;
        // The shuffle items leave aHandled false, so after changing the mode they also go to
        // super.onOptionsItemSelected.
        switch (aMenuItem.getItemId()) {

        case R.id.goto_current_track: {
                // Scrolling needs this list to be the service's list and a valid current index;
                // otherwise a toast says there is no current track.
                if (isServicePlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                aHandled = true;
                break;
            }

        case R.id.refresh: {
                // Save the scroll position and expand the playlist again.
                savePlaybackState();
                // Saving first stores the scroll position, which refreshPlaylistAdapter restores
                // from listIndex once the expanded list arrives.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                aHandled = true;
                break;
            }

        case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    aHandled = true;
                }
                break;
            }

        case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    aHandled = true;
                }
                break;
            }

        case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    aHandled = true;
                }
                break;
            }

        case R.id.share: {
                // Create the intent and put in the share message.
                String aMessageText = "";
                // The service's text is used only when it is prepared; otherwise the current item
                // of this list is formatted. A message that is still empty falls back to the
                // accent color's name inside listening_to.
                if (audioService != null && audioService.isPrepared()) {
                    // Use the title.
                    String aNowPlaying = audioService.getNowPlayingText();
                    // The now-playing text is skipped when it equals no-track, so the message
                    // never reads as listening to no track; a shareable URL can still be added
                    // alone.
                    if (aNowPlaying != null && aNowPlaying.length() > 0 && aNowPlaying.equals(getString(R.string.no_track)) == false) {
                        aMessageText = getString(R.string.listening_to, aNowPlaying);
                    }
                    // If the item is a link, append it to the message text.
                    AudioItem aAudioItem = audioService.getCurrentItem();
                    if (aAudioItem != null && aAudioItem.hasShareableUrl()) {
                        if (aMessageText.length() > 0) {
                            aMessageText += " ";
                        }
                        aMessageText += aAudioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    aMessageText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (aMessageText.length() == 0) {
                    aMessageText = getString(R.string.listening_to, AccentColors.getName(Audio548200.this, accentColor));
                }
                Intent aShareIntent = new Intent("android.intent.action.SEND");
                aShareIntent.setType("text/plain");
                aShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, aMessageText);
                startActivity(aShareIntent);
                aHandled = true;
                break;
            }

        // Both shuffle items call setShuffleMode without a toast, unlike the indicator button.
        case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

        case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

        case R.id.stop: {
                // Order the audio service to stop.
                if (audioService != null) {
                    Intent aStopIntent = new Intent(audioService.getStopAction(), null,
                                        Audio548200.this, audioService.getClass());
                    startService(aStopIntent);
                }
                aHandled = true;
                break;
            }

        default: {
                break;
            }
        }

        boolean aReturnValue;
        if (aHandled == false) {
            // Let the base class handle the menu item.
            if (super.onOptionsItemSelected(aMenuItem)) {
                aReturnValue = true;
            }
            else {
                aReturnValue = false;
            }
        }
        else {
            aReturnValue = true;
        }
        return aReturnValue;
    }

    @Override
    protected void onPause()
    {
        // The scroll position is saved on every pause so refreshPlaylistAdapter can restore it
        // after recreation or a refresh.
        super.onPause();
        // Save the list's scroll position and player state.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before each showDialog. For the info dialog it fills five sections, title aside,
        // and shows each heading, divider and text only when its string is non-empty. For the
        // progress dialog it starts the metadata fetch.
        if (id == TRACK_INFO_DIALOG_ID) {
            // Nothing is filled when the dialog is being shown without showingTrackInfo or before
            // trackInfoView exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView aTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (aTitleText != null) {
                    aTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Show the artist heading and artist.
                View aArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View aArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView aArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (aArtistHeading != null) {
                        aArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (aArtistLine != null) {
                        aArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (aArtistText != null) {
                        aArtistText.setText(trackInfoArtist);
                        aArtistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide the views.
                    if (aArtistHeading != null) {
                        aArtistHeading.setVisibility(View.GONE);
                    }
                    if (aArtistLine != null) {
                        aArtistLine.setVisibility(View.GONE);
                    }
                    if (aArtistText != null) {
                        aArtistText.setVisibility(View.GONE);
                    }
                }
                // Show the album heading and album.
                View aAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View aAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView aAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (aAlbumHeading != null) {
                        aAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (aAlbumLine != null) {
                        aAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (aAlbumText != null) {
                        aAlbumText.setText(trackInfoAlbum);
                        aAlbumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide the views.
                    if (aAlbumHeading != null) {
                        aAlbumHeading.setVisibility(View.GONE);
                    }
                    if (aAlbumLine != null) {
                        aAlbumLine.setVisibility(View.GONE);
                    }
                    if (aAlbumText != null) {
                        aAlbumText.setVisibility(View.GONE);
                    }
                }
                // Show the year heading and year.
                View aYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View aYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView aYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (aYearHeading != null) {
                        aYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (aYearLine != null) {
                        aYearLine.setVisibility(View.VISIBLE);
                    }
                    if (aYearText != null) {
                        aYearText.setText(trackInfoYear);
                        aYearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide the views.
                    if (aYearHeading != null) {
                        aYearHeading.setVisibility(View.GONE);
                    }
                    if (aYearLine != null) {
                        aYearLine.setVisibility(View.GONE);
                    }
                    if (aYearText != null) {
                        aYearText.setVisibility(View.GONE);
                    }
                }
                // Show the Shoutcast heading and Shoutcast metadata.
                View aShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View aShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView aShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (aShoutcastHeading != null) {
                        aShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (aShoutcastLine != null) {
                        aShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (aShoutcastText != null) {
                        aShoutcastText.setText(trackInfoShoutcast);
                        aShoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide the views.
                    if (aShoutcastHeading != null) {
                        aShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (aShoutcastLine != null) {
                        aShoutcastLine.setVisibility(View.GONE);
                    }
                    if (aShoutcastText != null) {
                        aShoutcastText.setVisibility(View.GONE);
                    }
                }

                // Show the description heading and description.
                View aDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View aDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView aDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (aDescriptionHeading != null) {
                        aDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (aDescriptionLine != null) {
                        aDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (aDescriptionText != null) {
                        aDescriptionText.setText(trackInfoDescription);
                        aDescriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll view to its last scroll position.
                        final ScrollView aScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to the view's queue, so it runs after this method
                        // returns, restoring trackInfoScrollY from the bundle or 0 for a new
                        // dialog.
                        if (aScrollView != null) {
                            aScrollView.post(
                                new Runnable() {
                                @Override
                                public final void run() {
                                    aScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    // Hide the views.
                    if (aDescriptionHeading != null) {
                        aDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (aDescriptionLine != null) {
                        aDescriptionLine.setVisibility(View.GONE);
                    }
                    if (aDescriptionText != null) {
                        aDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } // trackInfoDialog is showing
        else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem aItem = pendingTrackItem;
            if (aItem != null) {
                // Live streams go to StreamStatusTask unless the URL is the last one that failed,
                // in which case the dialog opens at once with TrackResult.empty() and no metadata
                // lines.
                if (aItem.type.isLiveStream()) {
                    // The item is a live stream.
                    if (isNewStatus(aItem.url)) {
                        // The callback captures aItem, so showTrackInfo gets this item even after
                        // pendingTrackItem changes.
                        pendingTrackItem = aItem;
                        // Start a task to get the metadata from this stream.
                        StreamStatusTask.Callback aCallback = new StreamStatusTask.Callback() {
                            @Override
                            public void onResult(TrackResult aInfo)
                            {
                                showTrackInfo(aItem, aInfo);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -1 and -3 record the URL in lastFailedUrl, which
                                // makes the next request for it skip the fetch.
                                if (code == -1 || code == -3) {
                                    lastFailedUrl = url;
                                }
                            }
                        };
                        StreamStatusTask aTask = new StreamStatusTask(aCallback);
                        pendingTrackTask = aTask;
                        aTask.execute(new String[] {aItem.url});
                    }
                    else {
                        // TrackResult.empty() is the instance showTrackInfo treats as no metadata.
                        showTrackInfo(aItem, TrackResult.empty());
                    }
                }
                else {
                    pendingTrackItem = aItem;
                    // Files and URIs share this callback. A null TrackInfo keeps the item title
                    // and leaves album, artist and year empty; an empty title from the metadata
                    // also falls back to the item title.
                    InfoCallback aCallback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo aInfo)
                        {
                            // Each value falls back separately: title to null, the others to empty
                            // strings.
                            String aTitle = aInfo == null ? null : aInfo.title, aAlbum = aInfo == null ? "" : aInfo.album, aArtist = aInfo == null ? "" : aInfo.artist, aYear = aInfo == null ? "" : aInfo.year;
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            trackInfoTitle = aTitle != null && aTitle.length() > 0 ? aTitle : aItem.title;
                            trackInfoAlbum = aAlbum;
                            trackInfoArtist = aArtist;
                            trackInfoYear = aYear;
                            trackInfoShoutcast = "";
                            trackInfoDescription = aItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty; for
                    // example, folder music and url a.mp3 open music/a.mp3.
                    if (aItem.isAsset()) {
                        // Read the metadata from the asset file.
                        AssetMetadataTask aTask = new AssetMetadataTask(aCallback);
                        pendingTrackTask = aTask;
                        String aFileNameAndExt = aItem.url;
                        String aFilesDir = playlist != null ? playlist.folder : null;
                        if (aFilesDir != null && ("".equals(aFilesDir) == false)) {
                            aFileNameAndExt = aFilesDir + '/' + aFileNameAndExt;
                        }
                        try {
                            AssetFileDescriptor aAssetFD = getAssets().openFd(aFileNameAndExt);
                            aTask.execute(new AssetFileDescriptor[] {aAssetFD});
                        }
                        catch (IOException e) {
                            // A missing asset clears the pending fields and posts removal of the
                            // progress dialog with an error toast.
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        Toast.makeText(Audio548200.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Read the metadata from the file or URI.
                        StreamMetadataTask aTask = new StreamMetadataTask(aCallback);
                        pendingTrackTask = aTask;
                        aTask.execute(new String[] {aItem.url});
                    }
                }
            }
            else if (handler != null) {
                // Show the user an error message.
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        // Reached when no item is pending, for example after it was cleared; the
                        // progress dialog is closed with an error toast.
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        Toast.makeText(Audio548200.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu)
    {
        // Checks the submenu entries matching the saved modes every time the menu is about to
        // show, so they follow changes made with the indicator buttons.
        Playlist.RepeatMode aRepeatMode;
        int aMenuItemId;
        MenuItem aItem;
        SubMenu aSubMenu;

        // Check the shuffle mode item based on the current shuffle mode.
        aItem = aMenu.findItem(R.id.shuffle_mode);
        if (aItem != null) {
            aSubMenu = aItem.getSubMenu();
            if (aSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                aMenuItemId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem aModeItem = aSubMenu.findItem(aMenuItemId);
                if (aModeItem != null) {
                    aModeItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode item based on the current repeat mode.
        aItem = aMenu.findItem(R.id.repeat_mode);
        if (aItem != null) {
            aSubMenu = aItem.getSubMenu();
            if (aSubMenu != null) {
                aRepeatMode = getRepeatMode();
                // OFF and any mode not listed keep the off entry checked.
                aMenuItemId = R.id.repeat_mode_off;
                switch (aRepeatMode) {
                case ONE_TRACK:
                    aMenuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    aMenuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem aModeItem = aSubMenu.findItem(aMenuItemId);
                if (aModeItem != null) {
                    aModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(aMenu);
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String permissions[], int[] grantResults)
    {
        // A grant continues to setAsRingtone with pendingItemIndex; a denial or an empty result
        // does nothing. Both pending fields are cleared afterwards in every case, including codes
        // passed to super.
        switch (aRequestCode) {
        // If request is cancelled, the result arrays are empty.
        case REQUEST_CODE_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case REQUEST_CODE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case REQUEST_CODE_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default: {
                super.onRequestPermissionsResult(aRequestCode, permissions, grantResults);
            }
            break;

        } // switch

        // Clear the pending request.
        pendingRequestCode = -1;
        // Clearing here also ends a request that was denied.
        pendingItemIndex = -1;
    } // onRequestPermissionsResult

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists resync on restart: an EXPANDED status expands again, a SAVED
        // status reloads the file with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus aPlaylistStatus = Audio548200_PlaylistManager.getStatus(this);
            if (aPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (aPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle aSavedInstanceState)
    {
        super.onRestoreInstanceState(aSavedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle aSavedInstanceState)
    {
        // All track-info strings and the refresh and status values are written on every save, even
        // when no dialog is showing.
        super.onSaveInstanceState(aSavedInstanceState);

        // Save the audio item that's getting track info.
        if (pendingTrackItem != null) {
            aSavedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
        }
        aSavedInstanceState.putString(EXTRA_LAST_BAD_HTML, lastFailedUrl);
        aSavedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the track info scroll y coordinate.
        if (showingTrackInfo && trackInfoView != null) {
            // The offset is read from the live scroll view only while the dialog is up; otherwise
            // the key is not written and onCreate reads the default 0.
            View aScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (aScrollView != null) {
                trackInfoScrollY = aScrollView.getScrollY();
                aSavedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Save the track info metadata.
        aSavedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        aSavedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        aSavedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        aSavedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        aSavedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        aSavedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        aSavedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        aSavedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        aSavedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        aSavedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (audioServiceBound == false && audioServiceBinding == false) {
            // The audio service is bound with a START intent and, in the same step, the cache
            // service; the cache connection starts PlaylistCacheTask when it connects.
            audioServiceBinding = true;
            Intent aAudioServiceIntent = new Intent("com.dravabex.rayvannymusic.audio.action.START", null, this, AudioService.class);
            aAudioServiceIntent.putExtra("com.dravabex.rayvannymusic.extra.PLAYER_TYPE", 0);
            bindService(aAudioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register a receiver if it does not exist.
        if (audioServiceReceiver == null) {
            // Receivers are created here and dropped in onStop, so each is registered once per
            // start.
            IntentFilter aIntentFilter = new IntentFilter("com.dravabex.rayvannymusic.broadcast.STATE_CHANGED");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.broadcast.POSITION_CHANGED");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.broadcast.TRACK_CHANGED");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so broadcasts with any other category do not
            // match it.
            aIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, aIntentFilter);
            }
        }

        // Create and register a receiver if it does not exist.
        if (ringtoneReceiver == null) {
            IntentFilter aIntentFilter = new IntentFilter("com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.SetRingtoneService.ERROR");
            aIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, aIntentFilter);
            }
        }

        // Create and register a receiver if it does not exist.
        if (playlistReceiver == null) {
            IntentFilter aIntentFilter = new IntentFilter("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            aIntentFilter.addAction("com.dravabex.rayvannymusic.Audio548200.PlaylistManager.broadcast.ERROR");
            aIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, aIntentFilter);
            }
        }

        // With no service connected yet this shows the idle state; onServiceConnected refreshes
        // the controls again once the bind completes.
        refreshControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist to file if the playlist manager does not.
        if (playlistExpandable && Audio548200_PlaylistManager.isSavingOrExpanding(this) == false) {
            // The playlist is written unless the manager is already saving or expanding it.
            savePlaylist();
        }

        // Release the cache task.
        if (cacheTask != null) {
            // cancel(true) lets doInBackground stop at its next isCancelled check and means
            // onPostExecute does not run, so the list is not rebound after stop.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the player service.
        if (audioServiceBound || audioServiceBinding) {
            // The connection is unbound if it bound or a bind is still pending.
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Unbind the cache service.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cleared views are looked up again on the next refresh or title update.
        titleView = null;
        seekBar = null;
        // Hide the refresh action.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int aActiveForegroundSwatch, int aTextLowLumaSwatch)
    {
        // -1 for either swatch means none: the controls background is kept when the foreground
        // swatch is -1, and applyThemeColors falls back to the toolbar theme when the text swatch
        // is -1.
        if (aActiveForegroundSwatch != -1) {
            toolbarColor = aActiveForegroundSwatch;
            // Set the background of the music controls.
            LinearLayout aControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (aControlsLayout != null) {
                aControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Called for every swatch update, so the control tints follow the latest text swatch.
        applyThemeColors(aTextLowLumaSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
