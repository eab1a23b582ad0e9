/*
 * Writes a finished track info lookup for one AudioItem into Radio257192's trackInfo fields and
 * shows dialog 2. trackInfoTask is released right after dialog 3 is removed, and
 * pendingTrackInfoItem is cleared only after every field has been written.
 */
package com.lanlevan.podcast;

final class Radio257192TrackInfoCallback implements TrackInfoCallback
{
	final Radio257192 radio;
	final AudioItem item;

	Radio257192TrackInfoCallback(Radio257192 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year blank. The shoutcast text is cleared
		// and the saved scroll offset reset, as for a fresh dialog.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// The title always comes from the item, even when trackInfo is present.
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
		// Set before showDialog(2), whose prepare step fills the dialog only while it is set.
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
