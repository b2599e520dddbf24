/*
 * Declares only the listener type through which a running cache reports state changes per track,
 * keyed by url.
 */
package com.dravabex.rayvannymusic;

/**
 * A running cache (AudioCacheService) and the callback it offers on status changes.
 */
public interface CacheSession {

    interface StatusListener {
        /**
         * Called on every status change of the track with the given key (its url).
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
