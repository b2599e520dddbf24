/*
 * No-info path for a tag lookup: it ends the request and opens dialog 2 for the item alone, with
 * every field except title and description blank.
 */
package com.dravabex.rayvannymusic;

final class Audio548199TrackInfoFallback implements Runnable {
    final Audio548199 audio;
    final AudioItem item;

    Audio548199TrackInfoFallback(final Audio548199 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info: shows dialog 2 with only the item's title and description.
     */
    @Override public final void run() {
        this.audio.removeDialog(3);
        this.audio.finishTrackInfoRequest();
        // The pending item is cleared before the fields are filled, unlike the callback, which
        // clears it after.
        this.audio.clearPendingTrackItem();
        this.audio.trackInfoTitle = item.title;
        // Cleared so values from a previously shown track do not remain.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        // Resets scroll before the dialog shows.
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
