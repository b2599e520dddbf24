/*
 * Routes a stream status lookup for one item to the activity. Results go to showTrackInfo, and
 * some error codes record the failed url.
 */
package com.dravabex.rayvannymusic;

final class Audio548189TrackResultCallback implements StreamStatusTask.Callback {

    Audio548189TrackResultCallback(Audio548189 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackinfo) {
        activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only warning codes IO_ERROR and BAD_PAGE keep the offending url in lastFailedUrl; every other code is
        // ignored.
        switch (code) {
            default:
                return;

            case StreamStatusTask.IO_ERROR:
            case StreamStatusTask.BAD_PAGE:
                // Overwrites any earlier value, so only the latest failing url is kept.
                activity.lastFailedUrl = url;
                break;
        }
    }

    final Audio548189 activity;
    final AudioItem item;
}
