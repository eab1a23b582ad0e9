/*
 * Applies a track-info result for one item to the page and shows dialog 2. It dismisses dialog 3,
 * clears trackInfoTask, fills the fields, and clears pendingItem only after every field is set.
 */
package com.lanlevan.podcast;

final class Radio257187TrackInfoCallback implements TrackInfoCallback {
	final Radio257187 radio;
	final AudioItem item;

	Radio257187TrackInfoCallback(Radio257187 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Always cleared. Title and description always come from the item, whether or not
		// trackInfo is present.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		// The empty-info runnable clears pendingItem at its start instead; here it is cleared just
		// before the dialog appears.
		this.radio.pendingItem = null;
		this.radio.showDialog(2);
	}
}
