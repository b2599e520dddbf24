/*
 * Applies a finished tag lookup for one item to Audio548202's track fields: title and description
 * come from the item, artist, album and year from the result or blank when it is null, and
 * shoutcast is always blank. All fields are filled and the scroll is reset before dialog 2 is
 * requested.
 */
package com.dravabex.rayvannymusic;

final class Audio548202TrackInfoCallback implements InfoCallback
  {
    final Audio548202 activity;
    final AudioItem item;

    Audio548202TrackInfoCallback(Audio548202 audio548202, AudioItem audioitem)
    {
        activity = audio548202;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing this item's details. showingTrackInfo is set before
     * clearPendingTrackItem() and showDialog(2) run.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.trackTitle = item.title;
        // Null means no info was found; blanking the fields keeps earlier values from showing.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearPendingTrackItem();
        activity.showDialog(2);
    }
}
