package com.lanlevan.podcast;

final class Radio257203EmptyInfoRunnable implements Runnable {
	final Radio257203 tn;
	final AudioItem val$item;
	
	Radio257203EmptyInfoRunnable(Radio257203 tn, AudioItem audioItem) {
		this.tn = tn;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
			// Same display as with track info, but only the item's title and description are
			// filled.
			tn.removeDialog(3);
			tn.trackInfoTask = null;
			tn.pendingTrackItem = null;
			tn.trackInfoTitle = val$item.title;
			// Set explicitly so no values from an earlier item remain.
			tn.trackInfoArtist = "";
			tn.trackInfoAlbum = "";
			tn.trackInfoYear = "";
			tn.trackInfoShoutcast = "";
			tn.trackInfoDescription = val$item.description;
			tn.trackInfoScrollY = 0;
			tn.showingTrackInfo = true;
			tn.showDialog(2);
	}
}
