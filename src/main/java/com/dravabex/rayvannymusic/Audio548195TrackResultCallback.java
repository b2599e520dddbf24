/*
 * Links a StreamStatusTask to Audio548195 for one item: results go to showTrackInfo with that
 * item, and errors may store the url.
 */
package com.dravabex.rayvannymusic;

final class Audio548195TrackResultCallback implements StreamStatusTask.Callback {
    final Audio548195 audio;
    final AudioItem item;

    Audio548195TrackResultCallback(Audio548195 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes IO_ERROR and BAD_PAGE keep the stream url; other errors are dropped without any
        // action.
        if(errorCode == StreamStatusTask.IO_ERROR || errorCode == StreamStatusTask.BAD_PAGE) {
            // Each matching error overwrites the stored url, so only the latest one is kept.
            audio.lastFailedUrl = url;
        }
    }
}
