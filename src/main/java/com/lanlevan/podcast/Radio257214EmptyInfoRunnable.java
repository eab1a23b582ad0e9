/*
 * Runnable that closes dialog 3 on a Radio257214 and clears trackInfoTask and pendingTrackItem. It
 * shows the item's title and description with every looked-up field blank, then opens dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257214EmptyInfoRunnable
		implements Runnable
{
	final Radio257214 radio;
	final AudioItem item;

	Radio257214EmptyInfoRunnable(Radio257214 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same fields as the TrackInfoCallback path, but with no info; the pending item is cleared
		// before the fields are set here.
		radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingTrackItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Scroll offset returns to 0 so the dialog opens at the top.
		this.radio.trackInfoScrollY = 0;
		// Set before showDialog(2), as in the callback path.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
