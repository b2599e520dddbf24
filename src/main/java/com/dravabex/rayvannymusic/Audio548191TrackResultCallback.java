/*
 * Links a StreamStatusTask back to the activity for one item: a result goes to showTrackInfo with
 * the item captured here, and some errors record the failing url.
 */
package com.dravabex.rayvannymusic;

final class Audio548191TrackResultCallback implements StreamStatusTask.Callback
{
	final AudioItem item;
	final Audio548191 activity;

	Audio548191TrackResultCallback(Audio548191 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{	
		this.activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes IO_ERROR and BAD_PAGE keep the stream url in lastFailedUrl; other failures are ignored.
		if (code != StreamStatusTask.IO_ERROR && code != StreamStatusTask.BAD_PAGE)
		{
			return;
		}
		else
		{
			// lastFailedUrl holds only the latest such url, since each qualifying error overwrites
			// it.
			this.activity.lastFailedUrl = url;
			return;
		}
	}
}
