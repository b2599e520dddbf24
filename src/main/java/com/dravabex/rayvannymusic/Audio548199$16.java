package com.dravabex.rayvannymusic;

final class Audio548199$16 implements HtmlFetchTask.ItemLoadListener {
    final Audio548199 audio;
    final AudioItem item;

    Audio548199$16(final Audio548199 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onLoaded(final TrackInfo2 trackInfo) {
        // Passes the loaded info on together with the item this listener was created for.
        Audio548199.access$3300(this.audio, this.item, trackInfo);
    }

    /**
     * Only error codes -3 and -1 record the HTML. Any other code is ignored and leaves lastBadHtml
     * unchanged.
     */
    @Override public final void onError(final String lastBadHtml, final int errorCode) {
        switch (errorCode) {
            default:
                break;

            case -3:
            case -1:
                this.audio.lastBadHtml = lastBadHtml;
                break;
        }
    }
}
