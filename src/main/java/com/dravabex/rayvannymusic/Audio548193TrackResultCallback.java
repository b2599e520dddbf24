/*
 * StreamStatusTask callback for one item: a result is forwarded to the activity's showTrackInfo
 * together with the item fixed at creation, and an error may record the url.
 */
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
        // The item passed is the one given at construction, not one taken from the result.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes IO_ERROR and BAD_PAGE keep the stream url on the activity, and every other code is
        // ignored. The BAD_PAGE case falls through to the return.
        switch (errorCode) {
            case StreamStatusTask.IO_ERROR:
            case StreamStatusTask.BAD_PAGE: {
                // Overwrites any earlier failed url.
                this.activity.lastFailedUrl = url;
            }
            default: {
                return;
            }
        }
    }
}
