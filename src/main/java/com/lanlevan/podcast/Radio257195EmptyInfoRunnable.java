/*
 * Fallback Runnable for Radio257195 that opens DIALOG_SHOWING_TRACK_INFO for an AudioItem that has
 * no looked-up track info. It closes DIALOG_GETTING_TRACK_INFO, releases trackInfoTask and
 * trackInfoItem, and resets trackInfoScrollY to 0 before setting showingTrackInfo.
 */
package com.lanlevan.podcast;

final class Radio257195EmptyInfoRunnable implements Runnable {

	final Radio257195 radio;
	final AudioItem item;


	Radio257195EmptyInfoRunnable(final Radio257195 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run() {

		// Fills the same fields as the TrackInfoCallback path, with artist, album and year empty,
		// using only the item's title and description.
		radio.removeDialog(Radio257195.DIALOG_GETTING_TRACK_INFO);

		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio257195.DIALOG_SHOWING_TRACK_INFO);

		return;
	}
}
