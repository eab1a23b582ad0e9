/*
 * Handles a completed track info lookup for one AudioItem on Radio257195 by rewriting every
 * trackInfo field and then opening DIALOG_SHOWING_TRACK_INFO. trackInfoItem is cleared only after
 * the fields are written and showingTrackInfo is set.
 */
package com.lanlevan.podcast;

final class Radio257195TrackInfoCallback implements TrackInfoCallback {

	final Radio257195 radio;
	final AudioItem item;


	Radio257195TrackInfoCallback(final Radio257195 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		// The task is cleared first and every field is then set again. When trackInfo is null, the
		// fields are blank rather than holding the previous track's values.
		radio.removeDialog(Radio257195.DIALOG_GETTING_TRACK_INFO);

		radio.trackInfoTask = null;
		// The title and description are taken from the item in both branches.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always empty for an item's track info.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;

		radio.showDialog(Radio257195.DIALOG_SHOWING_TRACK_INFO);

		return;
	}
}
