/*
 * Used when no tag info is available: it ends the request, clears the pending item and opens
 * dialog 2 for the item alone.
 */
package com.dravabex.rayvannymusic;

final class Audio548195TrackInfoFallback implements Runnable {
    final Audio548195 audio;
    final AudioItem item;

    Audio548195TrackInfoFallback(Audio548195 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
     * shoutcast.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        // Here the pending item is cleared before the fields are set, whereas the callback clears
        // it after.
        audio.clearPendingTrackItem();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        // Set just before the dialog is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
