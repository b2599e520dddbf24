/*
 * Failure path of a tag lookup: it closes dialog 3 and shows a long toast, leaving every trackInfo
 * field on the activity as it was.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548199TrackInfoUnavailable implements Runnable {
    final Audio548199 audio;

    Audio548199TrackInfoUnavailable(final Audio548199 audio) {
        this.audio = audio;
    }

    @Override public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first, so only the message remains.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
