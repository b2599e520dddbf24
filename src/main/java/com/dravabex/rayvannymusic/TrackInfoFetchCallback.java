/*
 * StreamStatusTask callback that passes a TrackResult with its AudioItem to showTrackInfo;
 * IO_ERROR or BAD_PAGE stores the URL in lastFailedUrl, other error codes do nothing.
 */
package com.dravabex.rayvannymusic;

final class TrackInfoFetchCallback implements StreamStatusTask.Callback {
  final Audio548201 audio;
  final AudioItem item;

  TrackInfoFetchCallback(Audio548201 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult info) {
    audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code) {
    switch(code) {
      case StreamStatusTask.IO_ERROR:
      case StreamStatusTask.BAD_PAGE:
        this.audio.lastFailedUrl = url;
      default:
    }
  }
}
