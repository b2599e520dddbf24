/*
 * Fills the activity's trackInfo fields from a lookup result for one item and opens dialog 2 to
 * show them. A null result still opens the dialog, with artist, album and year blank.
 */
package com.dravabex.rayvannymusic;

final class Audio548192TrackInfoCallback implements InfoCallback {
	final Audio548192 outer;
	
	final AudioItem item;
	
	Audio548192TrackInfoCallback(Audio548192 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		// The finished request is forgotten first.
		this.outer.finishTrackInfoRequest();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// No shoutcast value comes from the lookup, so it is blanked on every result.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// All fields are set before the dialog opens at the top and shows.
		this.outer.resetTrackInfoScroll();
		// The flag is set before the pending item is cleared and the dialog is requested.
		this.outer.showingTrackInfo = true;
		this.outer.clearPendingTrackItem();
		this.outer.showDialog(2);
	}
}
