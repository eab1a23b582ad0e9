package com.lanlevan.podcast;

final class Radio257203TrackInfoCallback implements TrackInfoCallback {
	final Radio257203 tn;
	final AudioItem val$item;
	
	Radio257203TrackInfoCallback(Radio257203 tn, AudioItem audioItem) {
		this.tn = tn;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown, so they never appear together.
			tn.removeDialog(3);
			// Cleared before the fields below are filled, so the new values are not wiped.
			tn.trackInfoTask = null;
			tn.trackInfoTitle = val$item.title;
			if (trackInfo != null) {
				tn.trackInfoArtist = trackInfo.artist;
				tn.trackInfoAlbum = trackInfo.album;
				tn.trackInfoYear = trackInfo.year;
			} else {
				tn.trackInfoArtist = "";
				tn.trackInfoAlbum = "";
				tn.trackInfoYear = "";
			}
			// Always empty here, since this path has no Shoutcast data.
			tn.trackInfoShoutcast = "";
			tn.trackInfoDescription = val$item.description;
			tn.trackInfoScrollY = 0;
			tn.showingTrackInfo = true;
			tn.pendingTrackItem = null;
			tn.showDialog(2);
	}
}
