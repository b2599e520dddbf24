/*
 * Error path for a track info lookup that changes no trackInfo field, so the values shown last
 * stay on the activity.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548192TrackInfoUnavailable implements Runnable {
	final Audio548192 outer;
	
	Audio548192TrackInfoUnavailable(Audio548192 activity) {
		this.outer = activity;
	}
	
	@Override
	public final void run() {
		// The dialog is closed and a toast shows, with no info dialog opened.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
