package com.dravabex.rayvannymusic;

final class Audio548202TrackInfoCallback implements InfoCallback
  {
    final Audio548202 this$0;
    final AudioItem item;

    Audio548202TrackInfoCallback(Audio548202 audio548202, AudioItem audioitem)
    {
        this$0 = audio548202;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing this item's details. showingTrackInfo is set before
     * clearTrackInfoItem() and showDialog(2) run.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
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
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }
}
