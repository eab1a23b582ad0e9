/*
 * Copies a TrackInfo lookup for one AudioItem into Radio257204's track fields and then opens
 * dialog 2. Title and description always come from the item and the Shoutcast text is always
 * blank, so only artist, album and year depend on trackInfo.
 */
package com.lanlevan.podcast;

final class Radio257204TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio257204 radio;
	final AudioItem item;

	Radio257204TrackInfoCallback(Radio257204 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the task cleared before the fields are filled. A null
		// trackInfo clears artist, album and year, so nothing from the previous track is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Set before showDialog(2) so the dialog is marked as showing from the start.
		radio.showingTrackInfo = true;
		// The pending item is cleared only after every field is filled, just before the dialog
		// opens.
		radio.gettingTrackItem = null;
		radio.showDialog(2);
	}
}
