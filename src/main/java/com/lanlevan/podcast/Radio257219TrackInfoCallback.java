/*
 * Callback that fills the track-info fields for the stored item and shows dialog 2. Artist, album
 * and year come from the TrackInfo, or become empty strings when it is null; title and description
 * always come from the item, and the shoutcast field is cleared.
 */
package com.lanlevan.podcast;

final class Radio257219TrackInfoCallback implements
		TrackInfoCallback
{
	 final Radio257219      radio;
	 final AudioItem item;

	 Radio257219TrackInfoCallback(Radio257219 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		// Drops dialog 3 and the finished task before filling fields, so dialog 2 shows this item's
		// data.
		radio.removeDialog(3);
		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {

			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;

		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, just before dialog 2 is
		// shown.
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
