package com.dravabex.rayvannymusic;

final class Audio548189TrackInfoFallback implements Runnable {
    final Audio548189 this$0;
    final AudioItem item;

    Audio548189TrackInfoFallback(Audio548189 audio548189, AudioItem audioitem) {
        this.this$0 = audio548189;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.updateButtons();
        this.this$0.setTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.scrollTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
