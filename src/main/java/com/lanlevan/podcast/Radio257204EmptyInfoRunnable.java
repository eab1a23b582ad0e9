/*
 * Shows dialog 2 on Radio257204 from one AudioItem's own data, with no lookup result, and clears
 * trackInfoTask and gettingTrackItem so that no lookup stays marked as running on the activity.
 */
package com.lanlevan.podcast;

final class Radio257204EmptyInfoRunnable
	implements Runnable
{
	final Radio257204 radio;
	final AudioItem item;

	Radio257204EmptyInfoRunnable(Radio257204 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same sequence as the TrackInfoCallback case, but it always clears artist, album, year
		// and Shoutcast text, keeping only the item's own title and description.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
