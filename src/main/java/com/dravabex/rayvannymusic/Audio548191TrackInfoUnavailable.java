/*
 * Closes dialog 3 and shows a long toast when track info could not be obtained; no info field
 * changes and dialog 2 is not opened.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548191TrackInfoUnavailable implements Runnable
{
	final Audio548191 activity;

	Audio548191TrackInfoUnavailable(Audio548191 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
