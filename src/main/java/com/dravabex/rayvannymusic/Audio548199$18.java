package com.dravabex.rayvannymusic;

final class Audio548199$18 implements Runnable {
    final Audio548199 audio;
    final AudioItem item;

    Audio548199$18(final Audio548199 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info: shows dialog 2 with only the item's title and description.
     */
    @Override public final void run() {
        this.audio.removeDialog(3);
        Audio548199.access$5300(this.audio);
        Audio548199.access$5500(this.audio);
        this.audio.trackInfoTitle = item.title;
        // Cleared so values from a previously shown track do not remain.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        Audio548199.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
