/*
 * Completion callback of a track-info lookup for one item on Radio257220. It drops trackInfoTask
 * at once, fills the trackInfo fields from the item and the TrackInfo, and sets showingTrackInfo.
 * pendingTrackItem is cleared only just before dialog 2 opens.
 */
package com.lanlevan.podcast;

final class Radio257220TrackInfoCallback implements TrackInfoCallback {
	
	final AudioItem item;
	final Radio257220 radio;
	
	Radio257220TrackInfoCallback(Radio257220 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Title and description always come from item, and a null info blanks artist, album and
	 * year. Dialog 3 is removed before dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Tag lookups carry no Shoutcast data, so that field is emptied on both paths.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
	
}
