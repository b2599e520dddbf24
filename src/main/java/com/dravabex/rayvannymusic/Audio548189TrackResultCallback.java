package com.dravabex.rayvannymusic;

final class Audio548189TrackResultCallback implements Downloader2.Callback {

    Audio548189TrackResultCallback(Audio548189 audio548189, AudioItem audioitem) {
        this$0 = audio548189;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackinfo) {
        this$0.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only warning codes -3 and -1 keep the offending url in lastBadHtml; every other code is
        // ignored.
        switch (i) {
            default:
                return;

            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
        }
    }

    final Audio548189 this$0;
    final AudioItem item;
}
