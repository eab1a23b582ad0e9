/*
 * Fills the page's track-info fields for an item without fetching anything and shows dialog 2,
 * after dismissing dialog 3 and clearing trackInfoTask and pendingItem.
 */
package com.lanlevan.podcast;

final class Radio257187EmptyInfoRunnable implements Runnable {
	final Radio257187 radio;
	final AudioItem item;

	Radio257187EmptyInfoRunnable(Radio257187 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingItem = null;
		// Fills the same fields as the null-trackInfo case, with only title and description taken
		// from the item.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// The scroll offset and showingTrackInfo are set before showDialog(2), the last call, so
		// they already hold when it runs.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
