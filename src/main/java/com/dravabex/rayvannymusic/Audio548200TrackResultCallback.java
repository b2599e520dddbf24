/*
 * Forwards a StreamStatusTask result for the item given at construction to the owner's
 * showTrackInfo, and on some errors keeps the url on the owner.
 */
package com.dravabex.rayvannymusic;

final class Audio548200TrackResultCallback implements StreamStatusTask.Callback {

	final Audio548200 owner;
	final AudioItem item;

	Audio548200TrackResultCallback(Audio548200 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the stream url on the owner; other codes are ignored.
		if (errorCode == StreamStatusTask.IO_ERROR || errorCode == StreamStatusTask.BAD_PAGE) {
			// Each such error overwrites the stored url.
			owner.lastFailedUrl = url;
		}
	}
}
