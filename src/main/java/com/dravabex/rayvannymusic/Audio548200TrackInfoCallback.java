/*
 * Applies a finished tag lookup for one item to Audio548200: title and description come from the
 * item, artist, album and year from the result, and then dialog 2 is shown. The request, scroll
 * and pending-item steps go through static Audio548200 methods that take the owner as an argument.
 */
package com.dravabex.rayvannymusic;

final class Audio548200TrackInfoCallback implements InfoCallback {

	final Audio548200 owner;
	final AudioItem item;

	Audio548200TrackInfoCallback(Audio548200 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 and the loading dialog before dialog 2 is shown.
		owner.removeDialog(3);
		Audio548200.finishTrackInfoRequest(owner);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			// Null info blanks artist, album and year, so no values remain from a previous item.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blanked whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio548200.resetTrackInfoScroll(owner);
		// The flag is set before the dialog is requested.
		owner.showingTrackInfo = true;
		// clearPendingTrackItem runs here after the fields are set and the scroll reset.
		Audio548200.clearPendingTrackItem(owner);
		owner.showDialog(2);
	}
}
