/*
 * Fills in the player screen base with the Audio548190 title, row layout and track arrays of
 * files, titles, descriptions and types. Every playlist call goes to a static method of
 * Audio548190_PlaylistManager. Nothing here holds state; each override returns a resource id or a
 * constant, or delegates a single call. The screen's playlist status and current playlist
 * therefore live with that manager.
 */
package com.dravabex.rayvannymusic;

import android.content.Intent;

/**
 * Player screen Audio548190: its resources and its playlist manager, Audio548190_PlaylistManager.
 */
public class Audio548190 extends PlayerActivity {

    @Override
    protected String getScreenName() {
        return "Audio548190";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audio548190_activity_title;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audio548190;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio548190_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio548190_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio548190_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio548190_track_types;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Must name the same manager as the other overrides, or intents and status would come from
        // different services.
        return Audio548190_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio548190_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createPlaylistLoadIntent(String file) {
        // Delegated so the manager alone decides the load intent's action and extras.
        return Audio548190_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio548190_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio548190_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // Reads the status through the manager's static getStatus, with this activity passed as
        // the context.
        return Audio548190_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio548190_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio548190_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio548190_PlaylistManager.isSavingOrExpanding(this);
    }
}
