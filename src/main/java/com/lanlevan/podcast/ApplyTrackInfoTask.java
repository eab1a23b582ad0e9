package com.lanlevan.podcast;

final
class ApplyTrackInfoTask implements Runnable {

	private final Radio257199 radio;
	private final AudioItem item;

	ApplyTrackInfoTask(final Radio257199 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the adapter with no info, except pendingItem is cleared before the fields are
		// filled.
		radio.removeDialog(3);
		radio.metadataTask = null;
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
