package com.lanlevan.podcast;

/**
 * Opens the track-info dialog using only the item's title and description, with every other field
 * blank.
 */
final class Radio257211EmptyInfoRunnable implements Runnable {
    final Radio257211 radio;
    final AudioItem item;

    Radio257211EmptyInfoRunnable(Radio257211 radio, AudioItem resultItem) {
        this.radio = radio;
        this.item = resultItem;
    }

	@Override
	public final void run() {
		// 3: please-wait dialog
		radio.removeDialog(3);
    	radio.currentTask = null;
    	radio.pendingItem = null;
		// Fields are reset after pendingItem is cleared in this runnable.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;  // set after resetting track info
    	radio.showingTrackInfo = true;
		// 2: track info dialog
		radio.showDialog(2);
	}
}
