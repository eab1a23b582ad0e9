package com.lanlevan.podcast;

final class Radio257204EmptyInfoRunnable
	implements Runnable
{
	final Radio257204 this$0;
	final AudioItem val$item;

	Radio257204EmptyInfoRunnable(Radio257204 radio257204, AudioItem audioitem)
	{
		this$0 = radio257204;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same sequence as the TrackInfoCallback case, but it always clears artist, album, year
		// and Shoutcast text, keeping only the item's own title and description.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackItem = null;
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
