/*
 * Handles a TrackInfo lookup for one AudioItem on Radio257206: it clears pendingTrackInfoTask,
 * fills the trackInfo fields, resets the scroll offset to 0 and opens dialog 2, with artist, album
 * and year the only values taken from info.
 */
package com.lanlevan.podcast;

final class Radio257206TrackInfoCallback
	implements TrackInfoCallback {
	final Radio257206 radio;
	final AudioItem item;

	Radio257206TrackInfoCallback(Radio257206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. The pending item is cleared after
	 * showingTrackInfo is set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
	   this.radio.removeDialog(3);
	   radio.pendingTrackInfoTask = null;
	   radio.trackInfoTitle = this.item.title;

	   if (info != null) {
	      radio.trackInfoArtist = info.artist;
	      radio.trackInfoAlbum = info.album;
	      radio.trackInfoYear = info.year;
	   } else {
	      // When info is null, artist, album and year are blanked. Title and description always
	      // come from the item.
	      radio.trackInfoArtist =
	         (radio.trackInfoAlbum =
	            radio.trackInfoYear = "");
	   }

	   // Shoutcast text is always blank on this path, whatever info holds.
	   radio.trackInfoShoutcast = "";
	   radio.trackInfoDescription = this.item.description;
	   radio.trackInfoScrollY = 0;
	   radio.showingTrackInfo = true;
	   radio.pendingTrackItem = null;
	   radio.showDialog(2);
	}
}
