/*
 * Shows dialog 2 on Radio257206 for one AudioItem without a lookup result, blanking artist, album,
 * year and Shoutcast text and clearing pendingTrackInfoTask and pendingTrackItem beforehand.
 */
package com.lanlevan.podcast;

final class Radio257206EmptyInfoRunnable
	implements Runnable {
	final Radio257206 radio;
	final AudioItem item;

	Radio257206EmptyInfoRunnable(Radio257206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override // java.lang.Runnable
	public final void run() {
	   this.radio.removeDialog(3);
	   radio.pendingTrackInfoTask = null;
	   // Unlike Radio257206TrackInfoCallback, the pending item is cleared here before the track info fields are
	   // filled in.
	   radio.pendingTrackItem = null;
	   radio.trackInfoTitle = this.item.title;
	   // A chained assignment: the empty string goes to trackInfoYear, then trackInfoAlbum, then
	   // trackInfoArtist, so all three end up blank.
	   radio.trackInfoArtist =
	      (radio.trackInfoAlbum =
	         radio.trackInfoYear = "");
	   radio.trackInfoShoutcast = "";
	   radio.trackInfoDescription = this.item.description;
	   radio.trackInfoScrollY = 0;
	   radio.showingTrackInfo = true;
	   radio.showDialog(2);
	}
}
