/*
 * Applies a finished tag lookup for one item to Audio548201's info fields and opens dialog 2. The
 * request, scroll and pending-item steps go through static Audio548201 methods that take the
 * activity as an argument.
 */
package com.dravabex.rayvannymusic;

final class Audio548201TrackInfoCallback implements InfoCallback {
  final Audio548201 audio;
  final AudioItem item;

  Audio548201TrackInfoCallback(Audio548201 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    Audio548201.finishTrackInfoRequest(audio);

    // Title and description always come from the item. A null info blanks artist, album and year
    // rather than leaving earlier values.
    if(info != null) {
      audio.infoTitle = item.title;
      audio.infoArtist = info.artist;
      audio.infoAlbum = info.album;
      audio.infoYear = info.year;
    } else {
      audio.infoTitle = item.title;
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }

    // Shoutcast is blanked on both branches.
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;

    // Scroll is reset only after every field is set.
    Audio548201.resetTrackInfoScroll(audio);
    audio.showingTrackInfo = true;

    // The pending item is cleared after showingTrackInfo is set and before dialog 2 is requested.
    Audio548201.clearPendingTrackItem(audio);
    audio.showDialog(2);
  }
}
