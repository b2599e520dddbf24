/*
 * Receives a track info lookup result for one audio item, fills the activity's shared trackInfo
 * fields from the item and that result, and then swaps the progress dialog for the info dialog.
 */
package com.dravabex.rayvannymusic;

final class InfoCallbackHandler implements InfoCallback {
    final PlayerActivity audio;
    final AudioItem item;

    InfoCallbackHandler(PlayerActivity audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);      // Downloading track info dialog.
        audio.finishTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank and only
        // the item's title and description filled.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackItem();
        audio.showDialog(2);        // Track info dialog.
    }
}
