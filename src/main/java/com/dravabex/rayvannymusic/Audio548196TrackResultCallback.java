/*
 * Hands a StreamStatusTask result for one item to the static Audio548196.handleTrackResult with
 * the owner passed explicitly, and on IO_ERROR or BAD_PAGE keeps the url.
 */
package com.dravabex.rayvannymusic;

/**
 * Passes a stream status result on to its owner.
 */
final class Audio548196TrackResultCallback implements StreamStatusTask.Callback {

	final Audio548196 owner;

	final AudioItem item;

	Audio548196TrackResultCallback(Audio548196 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audio548196.handleTrackResult(
				owner,
				item,
				result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// The default label comes first but matches only codes that are not listed, so its
		// position does not change the result.
		switch (errorCode) {
		default: {
			break;
		}
		// Only for codes -3 and -1 is the stream url kept on the owner. Other codes are
		// ignored.
		case StreamStatusTask.IO_ERROR:
		case StreamStatusTask.BAD_PAGE: {
			owner.lastFailedUrl = url;
			break;
		}
		}
	}
}
