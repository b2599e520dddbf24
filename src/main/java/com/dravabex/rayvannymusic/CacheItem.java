/*
 * A mutable record of one track's cached copy: whether it was kept, its file path, its cache or
 * playback state and a stored position; a copy constructor duplicates all four fields.
 */
package com.dravabex.rayvannymusic;

/**
 * One entry of an AudioCacheMap: what is known about the cached copy of one track.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Set by AudioCacheService.setCached when the file is kept in the cache.
     */
    public boolean downloaded;
    /**
     * Path of the stored file, or null before a download was queued.
     */
    public String path;
    /**
     * Starts at NONE, so a new or empty() item reports nothing cached.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Stored playback position, 0 when reset.
     */
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies field by field; path shares the same String, which is immutable.
     */
    CacheItem(final CacheItem other) {
        downloaded = other.downloaded;
        path = other.path;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A fresh item with nothing cached, for lookups without a map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
