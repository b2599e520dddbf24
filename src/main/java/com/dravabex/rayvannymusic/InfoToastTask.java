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
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
