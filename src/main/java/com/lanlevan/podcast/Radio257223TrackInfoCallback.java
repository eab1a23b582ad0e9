/*
 * pendingTask is cleared at the start, and pendingItem only at the end, after the fields and
 * showingTrackInfo are set. The Shoutcast field is always emptied, since a tag lookup carries no
 * station data.
 */
package com.lanlevan.podcast;

/**
 * Closes dialog 3, fills the track-info fields from the item and the fetched info, then shows
 * dialog 2.
 */
final class Radio257223TrackInfoCallback implements TrackInfoCallback {
	final Radio257223 					radio;
	final AudioItem						item;

	Radio257223TrackInfoCallback(final Radio257223 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);

		radio.pendingTask = null;

		radio.trackInfoTitle = item.title;

		// Null info blanks artist, album and year, so no values from an earlier track remain.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		// Description, like title, comes from the item whatever the lookup returned.
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.pendingItem = null;
		radio.showDialog(2);
	}

}
