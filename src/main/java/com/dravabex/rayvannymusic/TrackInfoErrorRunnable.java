/*
 * Posted as a Runnable, it closes dialog 3 and ends the owner's pending request. It then fills the
 * owner's track info fields from the item alone and shows dialog 2. Unlike
 * TrackInfoMetadataCallback, it clears the pending item before filling the fields rather than just
 * before showing.
 */
package com.dravabex.rayvannymusic;

/**
 * Shows the track info dialog with only the item's own title and description, without looked-up
 * details.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio548196 owner;

	final AudioItem item;

	TrackInfoErrorRunnable(Audio548196 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio548196.finishTrackInfoRequest(
				owner);

		Audio548196.clearPendingTrackItem(
				owner);

		owner.trackInfoTitle = item.title;
		// Blanked so that details from an earlier track do not appear for this one.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		Audio548196.resetTrackInfoScroll(
				owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
