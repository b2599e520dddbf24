/*
 * Runnable for when track info could not be fetched: it closes dialog 3 and tells the user with a
 * toast.
 */
package com.dravabex.rayvannymusic;

import android.widget.Toast;

final class Audio548202TrackInfoUnavailable
        implements Runnable
{

    Audio548202TrackInfoUnavailable(Audio548202 audio548202)
    {
        activity = audio548202;
    }

    /**
     * Failure path: dismisses dialog 3 and shows a long toast. Track
     * fields are left unchanged.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio548202 activity;
}
