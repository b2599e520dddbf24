/*
 * Runs when no track details arrive. It shows the details dialog for the item with only its title
 * and description, and blank artist, album, year and shoutcast fields.
 */
package com.dravabex.rayvannymusic;

final class Audio548189TrackInfoFallback implements Runnable {
    final Audio548189 activity;
    final AudioItem item;

    Audio548189TrackInfoFallback(Audio548189 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Same clean-up as the callback path, so a request ends the same way whether or not
        // details came back.
        this.activity.finishTrackInfoRequest();
        this.activity.clearPendingTrackItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
