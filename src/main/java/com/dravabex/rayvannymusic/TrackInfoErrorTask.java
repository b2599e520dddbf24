/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio548200 owner;

	TrackInfoErrorTask(Audio548200 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
