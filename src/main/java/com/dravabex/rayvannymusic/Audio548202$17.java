package com.dravabex.rayvannymusic;

final class Audio548202$17 implements InfoCallback
  {
    final Audio548202 this$0;
    final AudioItem item;

    Audio548202$17(Audio548202 audio548202, AudioItem audioitem)
    {
        this$0 = audio548202;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing this item's details. showingTrackInfo is set before
     * access$5500 and showDialog(2) run.
     */
    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio548202.access$5300(this$0);
        this$0.trackTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio548202.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio548202.access$5500(this$0);
        this$0.showDialog(2);
    }
}
