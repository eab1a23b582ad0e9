package com.lanlevan.podcast;

final class Radio257185TrackInfoCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackTitle = item.title;
		if(trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			// Blanked rather than kept, so values from an earlier track do not show when the
			// lookup returned nothing.
			outer.trackArtist = outer.trackAlbum = outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// Track fields are assigned first, so anything these last calls read from them is current.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
		final Radio257185 outer;
		final AudioItem item;
		Radio257185TrackInfoCallback(Radio257185 radio257185, AudioItem item) {
			this.outer = radio257185;this.item = item;
		}


		
}
