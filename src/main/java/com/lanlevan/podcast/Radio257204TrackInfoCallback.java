package com.lanlevan.podcast;

final class Radio257204TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio257204 this$0;
	final AudioItem val$item;

	Radio257204TrackInfoCallback(Radio257204 radio257204, AudioItem audioitem)
	{
		this$0 = radio257204;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed and the task cleared before the fields are filled. A null
		// trackinfo clears artist, album and year, so nothing from the previous track is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2) so the dialog is marked as showing from the start.
		this$0.showingTrackInfo = true;
		this$0.gettingTrackItem = null;
		this$0.showDialog(2);
	}
}
