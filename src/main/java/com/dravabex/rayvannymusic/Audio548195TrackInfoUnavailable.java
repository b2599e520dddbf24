/*
 * Failure path for a track info lookup: no trackInfo field is touched, so whatever was shown last
 * stays on the activity.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548195TrackInfoUnavailable implements Runnable {
    final Audio548195 audio;

    Audio548195TrackInfoUnavailable(Audio548195 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
