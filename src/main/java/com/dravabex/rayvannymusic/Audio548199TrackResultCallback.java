/*
 * StreamStatusTask callback bound to one Audio548199 and one item: results are shown through
 * showTrackInfo, and some errors store the stream url.
 */
package com.dravabex.rayvannymusic;

final class Audio548199TrackResultCallback implements StreamStatusTask.Callback {
    final Audio548199 audio;
    final AudioItem item;

    Audio548199TrackResultCallback(final Audio548199 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onResult(final TrackResult result) {
        // Passes the loaded info on together with the item this listener was created for.
        this.audio.showTrackInfo(this.item, result);
    }

    /**
     * Only error codes IO_ERROR and BAD_PAGE record the url. Any other code is ignored and leaves lastFailedUrl
     * unchanged.
     */
    @Override public final void onError(final String url, final int errorCode) {
        // The default label is listed first, but a switch matches cases by value, so IO_ERROR and
        // BAD_PAGE still reach the assignment.
        switch (errorCode) {
            default:
                break;

            case StreamStatusTask.IO_ERROR:
            case StreamStatusTask.BAD_PAGE:
                this.audio.lastFailedUrl = url;
                break;
        }
    }
}
