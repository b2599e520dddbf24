/*
 * Handles a finished tag lookup for one item. Dialog 3 is removed, the request is ended, the
 * activity's trackInfo fields are filled from the item and the result, and dialog 2 is shown. The
 * instance is bound to one activity and one item when the factory creates it.
 */
package com.dravabex.rayvannymusic;

final class Audio548193TrackInfoCallback implements InfoCallback {
    final Audio548193 activity;
    final AudioItem item;

    Audio548193TrackInfoCallback(Audio548193 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, the artist, album and year fields become empty strings rather than
        // null. Title and description always come from the item.
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever the result.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // The flag is set before the pending item is cleared and the dialog is requested.
        this.activity.showingTrackInfo = true;
        this.activity.clearPendingTrackItem();
        // Every trackInfo field is assigned before dialog 2 is shown.
        this.activity.showDialog(2);
    }
}
