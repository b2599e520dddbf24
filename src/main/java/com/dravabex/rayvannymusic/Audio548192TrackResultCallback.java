/*
 * Links one StreamStatusTask to the activity: results go to showTrackInfo with the item this
 * callback was made for, and errors may leave a url in lastFailedUrl.
 */
package com.dravabex.rayvannymusic;

final class Audio548192TrackResultCallback implements StreamStatusTask.Callback {
	final Audio548192 outer;
	
	final AudioItem item;
	
	Audio548192TrackResultCallback(Audio548192 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		this.outer.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes IO_ERROR and BAD_PAGE record the stream url. Any other code is ignored.
		if (errorCode != StreamStatusTask.IO_ERROR && errorCode != StreamStatusTask.BAD_PAGE)
			return;
		// Each qualifying error overwrites the previous value.
		this.outer.lastFailedUrl = html;
	}
}
