package com.dravabex.rayvannymusic;

final class Audio548193TrackResultCallback implements Downloader2.Callback {
    final Audio548193 activity;
    final AudioItem item;

    Audio548193TrackResultCallback(Audio548193 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult tr) {
        this.activity.showTrackInfo(this.item, tr);
    }

    @Override
    public final void onError(String html, int tr) {
        // Only codes -3 and -1 keep the stream url on the activity, and every other code is
        // ignored. The -1 case falls through to the return.
        switch (tr) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = html;
            }
            default: {
                return;
            }
        }
    }
}
