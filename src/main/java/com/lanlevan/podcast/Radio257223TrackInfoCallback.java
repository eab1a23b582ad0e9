package com.lanlevan.podcast;

/**
 * Closes dialog 3, fills the track-info fields from the item and the fetched info, then shows
 * dialog 2.
 */
final class Radio257223TrackInfoCallback implements TrackInfoCallback {
	final Radio257223 					outer;
	final AudioItem						item;

	Radio257223TrackInfoCallback(final Radio257223 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		outer.removeDialog(3);

		outer.pendingTask = null;

		outer.trackInfoTitle = item.title;

		// Null info blanks artist, album and year, so no values from an earlier track remain.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.pendingItem = null;
		outer.showDialog(2);
	}

}
