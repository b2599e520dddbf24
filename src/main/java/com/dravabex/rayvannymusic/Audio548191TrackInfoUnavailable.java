package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548191TrackInfoUnavailable implements Runnable
{
	final Audio548191 activity;

	Audio548191TrackInfoUnavailable(Audio548191 activity1)
	{
		this.activity = activity1;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
