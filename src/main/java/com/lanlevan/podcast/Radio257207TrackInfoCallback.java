/*
 * Copies a TrackInfo lookup for one AudioItem into Radio257207's trackInfo fields and opens dialog
 * 2. Title and description always come from the item and the Shoutcast text is always blank, so
 * only artist, album and year depend on trackInfo.
 */
package com.lanlevan.podcast;

final class Radio257207TrackInfoCallback implements TrackInfoCallback
{
	final Radio257207 radio;
	final AudioItem item;
	
	Radio257207TrackInfoCallback(Radio257207 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	final public void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		
		radio.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year so nothing is left over from the previous
		// track.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Every trackInfo field is assigned before this call and before showDialog(2).
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
		
		// pendingTrackItem is cleared last, right before the dialog is shown.
		radio.pendingTrackItem = null;
		
		radio.showDialog(2);
	}
}
