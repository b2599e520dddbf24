/*
 * Carries a tag lookup result for one item back to Audio548195, fills its trackInfo fields and
 * then shows the info dialog. Title and description always come from the item, and the rest from
 * the result.
 */
package com.dravabex.rayvannymusic;

final class Audio548195TrackInfoCallback implements InfoCallback {
    final Audio548195 audio;
    final AudioItem item;

    Audio548195TrackInfoCallback(Audio548195 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with the looked-up details after removing dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();

        audio.trackInfoTitle = item.title;

        // With no result, artist, album and year are blanked so values from an earlier track never
        // show.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Shoutcast is blanked on every result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Scroll is reset after the fields are set and before the dialog opens.
        audio.resetTrackInfoScroll();

        // The flag is raised before the pending item is cleared and dialog 2 is requested.
        audio.showingTrackInfo = true;
        audio.clearPendingTrackItem();
        audio.showDialog(2);
    }
}
