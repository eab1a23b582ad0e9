/*
 * Opens dialog 2 on Radio257207 for one AudioItem when there is no lookup result: trackInfoTask
 * and pendingTrackItem are cleared, and only the item's title and description are kept.
 */
package com.lanlevan.podcast;

final class Radio257207EmptyInfoRunnable implements Runnable
{
	final Radio257207 radio;
	final AudioItem item;
	
	Radio257207EmptyInfoRunnable(Radio257207 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	final public void run()
	{
		// Same steps as Radio257207TrackInfoCallback with no track info, except that pendingTrackItem is cleared here
		// before the fields are set.
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		
		radio.pendingTrackItem = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
