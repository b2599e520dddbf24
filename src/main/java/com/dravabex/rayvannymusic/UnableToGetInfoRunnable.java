/*
 * When run, closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * changing no activity fields.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final PlayerActivity audio;

    UnableToGetInfoRunnable(PlayerActivity audio) {
        this.audio = audio;
    }

    private void onUnableToGetInfo() {
        audio.removeDialog(3);      // Downloading track info dialog.
        // The activity serves as the Context for the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void run() {
        onUnableToGetInfo();
    }
}
