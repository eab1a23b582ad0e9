/*
 * Shows dialog 2 for an item with no fetched metadata. It dismisses dialog 3, clears trackInfoTask
 * and trackInfoItem, takes title and description from the item and blanks the rest.
 */
package com.lanlevan.podcast;

final class Radio257185EmptyInfoRunnable implements Runnable {
	@Override
	public void run() {
					// Gives the same result as a null lookup in the track-info callback.
					radio.removeDialog(3);
									radio.trackInfoTask = null;
									radio.trackInfoItem = null;
									radio.trackTitle = item.title;
									radio.trackArtist = radio.trackAlbum = radio.trackYear = "";
									radio.trackShoutcast = "";
									radio.trackDescription = item.description;
									// The scroll offset restarts at 0 for the new content.
									radio.trackInfoScrollY = 0;
									radio.showingTrackInfo = true;
									radio.showDialog(2);
	}
		final Radio257185 radio;
		final AudioItem item;
		Radio257185EmptyInfoRunnable(Radio257185 radio, AudioItem item) {
			this.radio = radio;this.item = item;
		}


		
}
