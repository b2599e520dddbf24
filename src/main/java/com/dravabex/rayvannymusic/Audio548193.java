/*
 * Fills in PlayerActivity's hooks for one player screen. Each override either returns a fixed
 * resource id or name, or passes playlist state and status queries to static methods of
 * Audio548193_PlaylistManager, so this class keeps no state of its own. The four factory methods
 * at the end build the callbacks and runnables that carry a track info lookup's outcome back to
 * this activity, each bound to this instance and, where one is given, to the item.
 */
package com.dravabex.rayvannymusic;

import android.content.Intent;

/**
 * Player screen Audio548193: its resources and its playlist manager, Audio548193_PlaylistManager.
 */
public class Audio548193 extends PlayerActivity {

    @Override
    protected String getScreenName() {
        // The screen name is a literal, so renaming the class does not change it.
        return "Audio548193";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audio548193_activity_title;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audio548193;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio548193_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio548193_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio548193_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio548193_track_types;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Returns a Class object rather than an instance; no manager is created here.
        return Audio548193_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio548193_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createPlaylistLoadIntent(String file) {
        return Audio548193_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is read and replaced through static manager calls, so no manager instance
        // is needed.
        return Audio548193_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio548193_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status call and the three busy checks take this activity as context, and each one
        // asks the manager afresh with nothing cached here.
        return Audio548193_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio548193_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio548193_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio548193_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamStatusTask.Callback createStreamInfoCallback(AudioItem item) {
        // Each factory makes a new object per call, bound to this activity and, where one is
        // passed, to the item.
        return new Audio548193TrackResultCallback(this, item);
    }

    @Override
    InfoCallback createTagInfoCallback(AudioItem item) {
        return new Audio548193TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio548193TrackInfoFallback(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio548193TrackInfoUnavailable(this);
    }
}
