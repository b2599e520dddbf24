/*
 * Non-instantiable holder; getPlayerType ignores its context and always answers PlayerType.STREAM.
 */
package com.dravabex.rayvannymusic;

import android.content.Context;

/**
 * Player settings. The app has a single player type, so every screen streams.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
