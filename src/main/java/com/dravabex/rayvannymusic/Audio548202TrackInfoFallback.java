package com.dravabex.rayvannymusic;

final class Audio548202TrackInfoFallback implements Runnable
  {
    final Audio548202 this$0;
    final AudioItem item;

    Audio548202TrackInfoFallback(Audio548202 audio548202, AudioItem audioitem)
    {
        this$0 = audio548202;
        item = audioitem;
    }

    /**
     * Shows only title and description, blanking the other fields so earlier values do not linger.
     * Unlike the InfoCallback path, clearTrackInfoItem() runs before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearTrackInfoItem();
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
