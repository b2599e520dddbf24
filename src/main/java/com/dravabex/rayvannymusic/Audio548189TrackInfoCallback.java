package com.dravabex.rayvannymusic;

final class Audio548189TrackInfoCallback implements InfoCallback {
    final Audio548189 this$0;
    final AudioItem item;

    Audio548189TrackInfoCallback(Audio548189 audio548189, AudioItem audioitem) {
        this.this$0 = audio548189;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before showing dialog 2 with the fetched details. A null result blanks
        // artist, album and year so no values from an earlier track remain.
        this.this$0.removeDialog(3);
        this.this$0.updateButtons();
        this.this$0.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.scrollTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.setTrackInfo();
        this.this$0.showDialog(2);
    }
}
