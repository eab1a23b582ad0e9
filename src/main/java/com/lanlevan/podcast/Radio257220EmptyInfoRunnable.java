/*
 * Opens dialog 2 on Radio257220 for an item that has no fetched tags, after closing dialog 3 and
 * dropping the activity's trackInfoTask and pendingTrackItem.
 */
package com.lanlevan.podcast;

final class Radio257220EmptyInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio257220 radio;
	
	Radio257220EmptyInfoRunnable(Radio257220 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Fallback with no TrackInfo: it matches the null-info path of Radio257220TrackInfoCallback, except that
	 * pendingTrackItem is cleared before the fields are set.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// trackInfoScrollY goes back to 0 each time, as on the callback path.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
