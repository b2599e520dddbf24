/*
 * Receives a TrackInfo from a tag-reading task and copies only its artist, album and year into the
 * owner. The item's own title and description are used, so the tag title and description are never
 * shown. The Shoutcast field is always blanked, the scroll reset and the showing flag set before
 * dialog 2 appears.
 */
package com.dravabex.rayvannymusic;

/**
 * Fills the owner's track info fields from a lookup result and shows dialog 2 after removing
 * dialog 3.
 */
final class TrackInfoMetadataCallback implements InfoCallback {

	final Audio548196 owner;

	final AudioItem item;

	TrackInfoMetadataCallback(Audio548196 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		Audio548196.finishTrackInfoRequest(
				owner);

		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving values from a previous
		// track.
		if (trackInfo != null) {
			// Fields of a non-null result may themselves be null for missing tags; those nulls are
			// stored as they are.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio548196.resetTrackInfoScroll(
				owner);
		owner.showingTrackInfo = true;

		Audio548196.clearPendingTrackItem(
				owner);

		owner.showDialog(2);
	}
}
