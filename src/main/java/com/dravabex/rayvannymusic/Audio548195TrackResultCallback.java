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
        // Only codes -3 and -1 keep the stream url; other errors are dropped without any
        // action.
        if(errorCode == -3 || errorCode == -1) {
            audio.lastFailedUrl = url;
        }
    }
}
