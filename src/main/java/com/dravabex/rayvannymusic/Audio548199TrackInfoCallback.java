/*
 * Brings a finished tag lookup for one item back to Audio548199: it closes dialog 3, ends the
 * request, fills the trackInfo fields from the item and the result, and shows dialog 2.
 */
package com.dravabex.rayvannymusic;

final class Audio548199TrackInfoCallback implements InfoCallback {
    final Audio548199 audio;
    final AudioItem item;

    Audio548199TrackInfoCallback(final Audio548199 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Runs when the info request completes, with null meaning no info was found.
     */
    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.finishTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        // A non-null result supplies artist, album and year; otherwise they are blanked so no
        // earlier track's values remain.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, since only the title, description and track info
        // fields are filled.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll is reset once all fields are set, so dialog 2 starts at the top.
        this.audio.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so the dialog sees that track info is showing.
        this.audio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled.
        this.audio.clearPendingTrackItem();
        this.audio.showDialog(2);
    }
}
