/*
 * Has a single method, so a lambda can implement it.
 */
package com.dravabex.rayvannymusic;

/**
 * Receives the tags read by AssetMetadataTask or StreamMetadataTask on the main thread; null means
 * nothing was found.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
