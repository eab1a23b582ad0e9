package com.lanlevan.podcast;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * blanked.
 */
final class Radio257223EmptyInfoRunnable implements Runnable {
	final Radio257223 					outer;
	final AudioItem						item;

	Radio257223EmptyInfoRunnable(final Radio257223 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
