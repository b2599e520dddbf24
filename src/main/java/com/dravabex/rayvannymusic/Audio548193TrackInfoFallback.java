/*
 * Runnable for the case with no tag info: it closes dialog 3, ends the request and shows dialog 2
 * with only the item's title and description.
 */
package com.dravabex.rayvannymusic;

final class Audio548193TrackInfoFallback implements Runnable {
    final Audio548193 activity;
    final AudioItem item;

    Audio548193TrackInfoFallback(Audio548193 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This sets the same fields as the null-info case of the track info callback, but
        // clearPendingTrackItem() runs before the fields are set, not after.
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        this.activity.clearPendingTrackItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll is reset so dialog 2 starts at the top rather than where the last item left it.
        this.activity.resetTrackInfoScroll();
        // Set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
