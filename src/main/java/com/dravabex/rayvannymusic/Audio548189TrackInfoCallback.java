/*
 * Receives fetched track details for one item and fills the activity's track info fields. It then
 * swaps the waiting dialog for the details dialog.
 */
package com.dravabex.rayvannymusic;

final class Audio548189TrackInfoCallback implements InfoCallback {
    final Audio548189 activity;
    final AudioItem item;

    Audio548189TrackInfoCallback(Audio548189 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before showing dialog 2 with the fetched details. A null result blanks
        // artist, album and year so no values from an earlier track remain.
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        // Title and description always come from the item, never from the fetched tags.
        this.activity.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared on every result so no earlier value shows.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearPendingTrackItem();
        // Shown only after every field and flag above is set.
        this.activity.showDialog(2);
    }
}
