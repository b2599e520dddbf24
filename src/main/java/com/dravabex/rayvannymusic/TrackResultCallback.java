package com.dravabex.rayvannymusic;

/**
 * Passes stream status results for one track item to the player activity.
 */
final class TrackResultCallback implements StreamStatusTask.Callback {
    final PlayerActivity audio;
    final AudioItem item;

    TrackResultCallback(PlayerActivity audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 keep the stream url; any other failure is ignored.
            case StreamStatusTask.IO_ERROR:
            case StreamStatusTask.BAD_PAGE:
                audio.lastFailedUrl = url;
                break;
        }
    }
}
