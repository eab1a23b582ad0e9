/*
 * Turns a finished track-info lookup into the page's track fields and shows dialog 2. It dismisses
 * dialog 3, clears trackInfoTask and trackInfoItem, then copies title and description from the
 * item and artist, album and year from the result.
 */
package com.lanlevan.podcast;

final class Radio257185TrackInfoCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackTitle = item.title;
		if(trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			// Blanked rather than kept, so values from an earlier track do not show when the
			// lookup returned nothing.
			radio.trackArtist = radio.trackAlbum = radio.trackYear = "";
		}
		// Blanked because nothing from the TrackInfo is copied into it.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Track fields are assigned first, so anything these last calls read from them is current.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
		final Radio257185 radio;
		final AudioItem item;
		Radio257185TrackInfoCallback(Radio257185 radio, AudioItem item) {
			this.radio = radio;this.item = item;
		}


		
}
