/*
 * No-info path for a tag lookup on Audio548201: it closes dialog 3, ends the request, clears the
 * pending item and then shows dialog 2 for the item alone.
 */
package com.dravabex.rayvannymusic;

final class Audio548201TrackInfoFallback implements Runnable {
  final Audio548201 audio;
  final AudioItem item;

  Audio548201TrackInfoFallback(Audio548201 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio548201.finishTrackInfoRequest(audio);
    // The pending item is cleared before the fields are set, unlike the callback.
    Audio548201.clearPendingTrackItem(audio);

    // Same fields as Audio548201TrackInfoCallback with null info: only title and description kept,
    // the rest blanked before the views refresh.
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;

    Audio548201.resetTrackInfoScroll(audio);
    // Set before dialog 2 is requested.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
