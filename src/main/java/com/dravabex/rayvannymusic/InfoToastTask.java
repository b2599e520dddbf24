/*
 * Removes dialog 3 on the given Audio548201, then shows a long toast saying track info could not
 * be fetched.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class InfoToastTask implements Runnable {
  final Audio548201 audio;

  InfoToastTask(Audio548201 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
