/*
 * Both getters return true unconditionally, and the private constructor keeps the class from being
 * instantiated.
 */
package com.dravabex.rayvannymusic;

/**
 * Global cache switches. Nothing in the app stores them, so both are always on. They are read on
 * worker threads.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
