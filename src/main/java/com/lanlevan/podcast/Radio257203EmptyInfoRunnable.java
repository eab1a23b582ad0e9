/*
 * Runnable that opens dialog 2 for an AudioItem on Radio257203 when no track info is available. It
 * first removes dialog 3 and releases trackInfoTask and pendingTrackItem. It then writes the
 * fields and resets trackInfoScrollY to 0 before setting showingTrackInfo.
 */
package com.lanlevan.podcast;

final class Radio257203EmptyInfoRunnable implements Runnable {
	final Radio257203 radio;
	final AudioItem item;
	
	Radio257203EmptyInfoRunnable(Radio257203 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
			// Same display as with track info, but only the item's title and description are
			// filled.
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.pendingTrackItem = null;
			radio.trackInfoTitle = item.title;
			// Set explicitly so no values from an earlier item remain.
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
