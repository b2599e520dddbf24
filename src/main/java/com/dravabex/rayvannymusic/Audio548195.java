/*
 * Binds PlayerActivity to one set of resources and to Audio548195_PlaylistManager. Every override
 * either returns a fixed id or string, or forwards to a static manager method, so this class keeps
 * no fields. Playlist reads and writes, status and the busy checks all go through the manager. The
 * last four overrides make fresh callbacks and runnables, tied to this activity, that deliver a
 * track info lookup's outcome.
 */
package com.dravabex.rayvannymusic;

import android.content.Intent;

/**
 * Player screen Audio548195: its resources and its playlist manager, Audio548195_PlaylistManager.
 */
public class Audio548195 extends PlayerActivity {

    @Override
    protected String getScreenName() {
        // A fixed literal, so it stays the same if the class is renamed.
        return "Audio548195";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audio548195_activity_title;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audio548195;
    }

    @Override
    protected int getTrackFilesResId() {
        // Files, titles, descriptions and types come from four separate array ids; this class only
        // names them and reads none.
        return R.array.Audio548195_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio548195_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio548195_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio548195_track_types;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio548195_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio548195_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createPlaylistLoadIntent(String file) {
        return Audio548195_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Both get and set go through static manager calls, and nothing is stored on this
        // activity.
        return Audio548195_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio548195_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status call and the three busy checks each pass this activity, and each is asked
        // anew on every call.
        return Audio548195_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio548195_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio548195_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio548195_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamStatusTask.Callback createStreamInfoCallback(AudioItem item) {
        // A new callback is made per call, holding this activity and the given item.
        return new Audio548195TrackResultCallback(this, item);
    }

    @Override
    InfoCallback createTagInfoCallback(AudioItem item) {
        return new Audio548195TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio548195TrackInfoFallback(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio548195TrackInfoUnavailable(this);
    }
}
