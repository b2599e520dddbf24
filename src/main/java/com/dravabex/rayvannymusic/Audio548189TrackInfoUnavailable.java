package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548189TrackInfoUnavailable
implements Runnable {
    final Audio548189 this$0;

    Audio548189TrackInfoUnavailable(Audio548189 audio548189) {
        this.this$0 = audio548189;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a toast.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
