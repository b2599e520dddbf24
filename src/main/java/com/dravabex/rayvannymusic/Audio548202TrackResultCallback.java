/*
 * Callback handed to StreamStatusTask for one item: a result goes with that item to the activity's
 * showTrackInfo, and an error with code IO_ERROR or BAD_PAGE records the failed url on the
 * activity.
 */
package com.dravabex.rayvannymusic;

/**
 * Download callback for one item; results go to the outer activity through showTrackInfo.
 */
final class Audio548202TrackResultCallback implements StreamStatusTask.Callback
  {
    final Audio548202 activity;
    final AudioItem item;

    Audio548202TrackResultCallback(Audio548202 audio548202, AudioItem audioitem)
    {
        activity = audio548202;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        // The item stored at construction is passed along, so the result stays tied to the track
        // it was asked for.
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes IO_ERROR and BAD_PAGE keep the stream url in lastFailedUrl; other codes are ignored.
        if (errorCode == StreamStatusTask.IO_ERROR || errorCode == StreamStatusTask.BAD_PAGE)
        {
            activity.lastFailedUrl = url;
        } else
        {
            return;
        }
    }
}
