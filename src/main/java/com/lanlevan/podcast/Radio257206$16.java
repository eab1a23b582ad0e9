package com.lanlevan.podcast;

final class Radio257206$16
	implements TrackInfoCallback {
	final Radio257206 radio;
	final AudioItem item;

	Radio257206$16(Radio257206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Playback state is saved after showingTrackInfo
	 * is set.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
	   this.radio.removeDialog(3);
	   radio.resetTrackInfo();
	   radio.trackInfoTitle = this.item.title;

	   if (info != null) {
	      radio.trackInfoArtist = info.artist;
	      radio.trackInfoAlbum = info.album;
	      radio.trackInfoYear = info.year;
	   } else {
	      // When info is null, artist, album and year are blanked. Title and description always
	      // come from the item.
	      radio.trackInfoArtist =
	         (radio.trackInfoAlbum =
	            radio.trackInfoYear = "");
	   }

	   radio.trackInfoShoutcast = "";
	   radio.trackInfoDescription = this.item.description;
	   radio.applyTrackInfo();
	   radio.showingTrackInfo = true;
	   radio.savePlaybackState();
	   radio.showDialog(2);
	}
}
