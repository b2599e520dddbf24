/*
 * Runnable for a failed lookup: it drops dialog 3 and shows a long toast, and changes no trackInfo
 * field, so no info dialog opens from here.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548193TrackInfoUnavailable implements Runnable {
    final Audio548193 activity;

    Audio548193TrackInfoUnavailable(Audio548193 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first, so the toast appears on its own.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
