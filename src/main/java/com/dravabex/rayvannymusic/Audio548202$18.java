package com.dravabex.rayvannymusic;

final class Audio548202$18 implements Runnable
  {
    final Audio548202 this$0;
    final AudioItem item;

    Audio548202$18(Audio548202 audio548202, AudioItem audioitem)
    {
        this$0 = audio548202;
        item = audioitem;
    }

    /**
     * Shows only title and description, blanking the other fields so earlier values do not linger.
     * Unlike the InfoCallback path, access$5500 runs before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio548202.access$5300(this$0);
        Audio548202.access$5500(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio548202.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
