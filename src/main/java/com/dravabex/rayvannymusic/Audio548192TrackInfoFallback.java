/*
 * Used when a track info lookup yields nothing: it ends the request, clears the pending item and
 * opens dialog 2 for the item alone.
 */
package com.dravabex.rayvannymusic;

final class Audio548192TrackInfoFallback implements Runnable {
	final Audio548192 outer;
	
	final AudioItem item;
	
	Audio548192TrackInfoFallback(Audio548192 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// Dialog 2 is shown with only the item's own title and description, and the other info
		// fields are left empty.
		this.outer.removeDialog(3);
		this.outer.finishTrackInfoRequest();
		// Unlike the callback, this path clears the pending item before the fields are filled, not
		// after.
		this.outer.clearPendingTrackItem();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The dialog opens scrolled to the top.
		this.outer.resetTrackInfoScroll();
		// The flag is set just before the dialog is requested.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
