package com.dravabex.rayvannymusic;

final class Audio548191$17 implements TrackMetadataCallback
{
	final Audio548191 activity;
	final AudioItem item;

	Audio548191$17(Audio548191 activity1, AudioItem audioitem)
	{
		this.activity = activity1;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata http)
	{
		this.activity.removeDialog(3);
		Audio548191.access$5300(activity);

		this.activity.infoTitle = item.title;
		// A null result still shows the info dialog, with artist, album and year left blank.
		if (http != null)
		{
			this.activity.infoArtist = http.artist;
			this.activity.infoAlbum = http.album;
			this.activity.infoYear = http.year;
		}
		else
		{
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoShoutcast = "";
 		this.activity.infoDescription = item.description;
 		Audio548191.access$5100(activity);

		this.activity.showingInfo = true;
		Audio548191.access$5500(activity);
		this.activity.showDialog(2);
	}
}
