/*
 * Runs when no track info can be looked up for an item. It still opens dialog 2 with only the
 * item's own title and description, after closing dialog 3 and ending the request.
 */
package com.dravabex.rayvannymusic;

final class Audio548191TrackInfoFallback implements Runnable
{
	final AudioItem item;
	final Audio548191 activity;

	Audio548191TrackInfoFallback(Audio548191 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.clearPendingTrackItem();

		// All fields are reset so values from an earlier item do not show; only title and
		// description come from this item.
		this.activity.infoTitle = item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = item.description;
		// Scroll is reset so the dialog opens at the top.
		activity.resetTrackInfoScroll();

		this.activity.showingInfo = true;
		this.activity.showDialog(2);
	}
}
