/*
 * Failure path for a track details request: no field is filled in and no details dialog opens; the
 * user only gets a long message.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548189TrackInfoUnavailable
implements Runnable {
    final Audio548189 activity;

    Audio548189TrackInfoUnavailable(Audio548189 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
