package com.dravabex.rayvannymusic;

final class Audio548195$16 implements Downloader2.Callback {
    final Audio548195 audio;
    final AudioItem item;

    Audio548195$16(Audio548195 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackResult result) {
        Audio548195.access$3300(audio, item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML; other errors are dropped without any
        // action.
        if(errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
