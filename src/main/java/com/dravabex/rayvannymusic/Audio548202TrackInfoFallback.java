/*
 * Runnable that shows track info built from the item alone: it closes dialog 3, calls
 * finishTrackInfoRequest and clearPendingTrackItem on the activity, fills the activity's track
 * fields from the item and opens dialog 2.
 */
package com.dravabex.rayvannymusic;

final class Audio548202TrackInfoFallback implements Runnable
  {
    final Audio548202 activity;
    final AudioItem item;

    Audio548202TrackInfoFallback(Audio548202 audio548202, AudioItem audioitem)
    {
        activity = audio548202;
        item = audioitem;
    }

    /**
     * Shows only title and description, blanking the other fields so earlier values do not linger.
     * Unlike the InfoCallback path, clearPendingTrackItem() runs before the fields are set.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.clearPendingTrackItem();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so it is already true while that dialog is created
        // and prepared.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
