package com.dravabex.rayvannymusic;

final class Audio548193TrackResultCallback implements StreamStatusTask.Callback {
    final Audio548193 activity;
    final AudioItem item;

    Audio548193TrackResultCallback(Audio548193 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the stream url on the activity, and every other code is
        // ignored. The -1 case falls through to the return.
        switch (errorCode) {
            case -3:
            case -1: {
                this.activity.lastFailedUrl = url;
            }
            default: {
                return;
            }
        }
    }
}
