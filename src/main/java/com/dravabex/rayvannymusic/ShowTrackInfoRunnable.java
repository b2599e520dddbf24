/*
 * When run, opens the info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast fields blanked.
 */
package com.dravabex.rayvannymusic;

final class ShowTrackInfoRunnable implements Runnable {
    final PlayerActivity audio;
    final AudioItem item;

    ShowTrackInfoRunnable(PlayerActivity audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private void showTrackInfo() {
        audio.removeDialog(3);      // Downloading track info dialog.
        audio.finishTrackInfoRequest();
        // The pending item is cleared here before the fields are filled, whereas
        // InfoCallbackHandler clears it after setting them.
        audio.clearPendingTrackItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);        // Track info dialog.
    }

    @Override
    public void run() {
        showTrackInfo();
    }
}
