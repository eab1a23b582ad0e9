package com.lanlevan.podcast;

final class Radio257185EmptyInfoRunnable implements Runnable {
	@Override
	public void run() {
					// Gives the same result as a null lookup in the track-info callback.
					outer.removeDialog(3);
									outer.trackInfoTask = null;
									outer.trackInfoItem = null;
									outer.trackTitle = item.title;
									outer.trackArtist = outer.trackAlbum = outer.trackYear = "";
									outer.trackShoutcast = "";
									outer.trackDescription = item.description;
									outer.trackInfoScrollY = 0;
									outer.showingTrackInfo = true;
									outer.showDialog(2);
	}
		final Radio257185 outer;
		final AudioItem item;
		Radio257185EmptyInfoRunnable(Radio257185 radio257185, AudioItem item) {
			this.outer = radio257185;this.item = item;
		}


		
}
