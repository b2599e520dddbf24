package com.dravabex.rayvannymusic;

final class DownloadCallback implements Downloader2.Callback {

	final Audio548200 owner;
	final AudioItem item;

	DownloadCallback(Audio548200 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult tr) {
		owner.showTrackInfo(item, tr);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 store the stream url on the owner; other statuses are ignored.
		if (status == -3 || status == -1) {
			owner.lastFailedUrl = html;
		}
	}
}
