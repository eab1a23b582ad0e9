/*
 * Besides filling the fields, it drops the activity's pendingTask and pendingItem first, so
 * Radio257223 holds no lookup task or item once dialog 2 opens. trackInfoScrollY also goes back to
 * 0.
 */
package com.lanlevan.podcast;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * blanked.
 */
final class Radio257223EmptyInfoRunnable implements Runnable {
	final Radio257223 					radio;
	final AudioItem						item;

	Radio257223EmptyInfoRunnable(final Radio257223 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
