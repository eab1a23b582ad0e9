/*
 * A callback that closes dialog 3, clears the radio's metadata task and pending item, fills its
 * track-info fields from the item and the received info, and shows dialog 2.
 */
package com.lanlevan.podcast;

final class TrackInfoCallbackAdapter implements
		TrackInfoCallback {

	private final Radio257199 radio;
	private final AudioItem item;

	TrackInfoCallbackAdapter(final Radio257199 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}

}
