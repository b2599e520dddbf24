/*
 * Binds the generic player screen to one set of resources: a title, a row layout, and track arrays
 * of files, titles, descriptions and types. Every playlist question the base class asks goes to a
 * static method of Audio548188_PlaylistManager. Status, the current playlist and the load intent
 * therefore all come from that one manager. Nothing here holds state; each override returns a
 * resource id or a constant, or delegates one call.
 */
package com.dravabex.rayvannymusic;

import android.content.Intent;

/**
 * Player screen Audio548188: its resources and its playlist manager, Audio548188_PlaylistManager.
 */
public class Audio548188 extends PlayerActivity {

    @Override
    protected String getScreenName() {
        return "Audio548188";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audio548188_activity_title;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audio548188;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio548188_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio548188_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio548188_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio548188_track_types;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // These overrides must all name the same manager class, or intents and status would come
        // from different services.
        return Audio548188_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio548188_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createPlaylistLoadIntent(String file) {
        // The manager builds the load intent itself, so its action and extras match what that
        // manager handles.
        return Audio548188_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio548188_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio548188_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio548188_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio548188_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio548188_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio548188_PlaylistManager.isSavingOrExpanding(this);
    }
}
