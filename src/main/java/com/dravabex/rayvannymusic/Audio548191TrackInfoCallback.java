/*
 * Receives the result of a track info lookup for one list item, copies it into the activity's info
 * fields, and then replaces managed dialog 3 with dialog 2, so the dialog is requested only after
 * every field has been filled.
 */
package com.dravabex.rayvannymusic;

final class Audio548191TrackInfoCallback implements InfoCallback
{
	final Audio548191 activity;
	final AudioItem item;

	Audio548191TrackInfoCallback(Audio548191 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.activity.removeDialog(3);
		activity.finishTrackInfoRequest();

		this.activity.infoTitle = item.title;
		// A null result still shows the info dialog, with artist, album and year left blank.
		if (info != null)
		{
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoYear = info.year;
		}
		else
		{
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		// Shoutcast text is blanked on every result, so none remains from an earlier stream.
		this.activity.infoShoutcast = "";
 		this.activity.infoDescription = item.description;
 		activity.resetTrackInfoScroll();

		this.activity.showingInfo = true;
		activity.clearPendingTrackItem();
		this.activity.showDialog(2);
	}
}
