/*
 * Runnable that swaps the owner's dialog 3 for dialog 2, first ending its pending track-info
 * request, then filling its track-info fields from one AudioItem.
 */
package com.dravabex.rayvannymusic;

final class ShowTrackInfoTask implements Runnable {

	final Audio548200 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio548200 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio548200.finishTrackInfoRequest(owner);
		// Here clearPendingTrackItem runs before the fields are set.
		Audio548200.clearPendingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		// Only the title and description come from the item; the other fields are cleared to empty
		// strings.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio548200.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
