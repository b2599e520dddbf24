/*
 * Fills in PlayerActivity's hooks for one screen: a literal name, the title, the row layout and
 * four track arrays by resource id, plus static delegation to Audio548199_PlaylistManager for the
 * playlist, its status and its busy checks. No fields are kept here, so every call reads from
 * resources or the manager anew. The last four overrides build new track info callbacks and
 * runnables, bound to this activity, for each lookup.
 */
package com.dravabex.rayvannymusic;

import android.content.Intent;

/**
 * Player screen Audio548199: its resources and its playlist manager, Audio548199_PlaylistManager.
 */
public class Audio548199 extends PlayerActivity {

    @Override
    protected String getScreenName() {
        // The name is a literal and does not follow a class rename.
        return "Audio548199";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audio548199_activity_title;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audio548199;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio548199_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio548199_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio548199_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio548199_track_types;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Only the Class object is returned; no manager is made here.
        return Audio548199_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio548199_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createPlaylistLoadIntent(String file) {
        return Audio548199_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is read and replaced through static manager calls, so this activity holds
        // no copy of its own.
        return Audio548199_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio548199_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // Status is read with readStatus here, and each busy check also passes this activity.
        return Audio548199_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio548199_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio548199_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio548199_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamStatusTask.Callback createStreamInfoCallback(AudioItem item) {
        // Each factory call makes a new object, tied to this activity and, when one is given, to
        // the item.
        return new Audio548199TrackResultCallback(this, item);
    }

    @Override
    InfoCallback createTagInfoCallback(AudioItem item) {
        return new Audio548199TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio548199TrackInfoFallback(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio548199TrackInfoUnavailable(this);
    }
}
