/*
 * Fallback Runnable for Radio257192 when no track info could be found for an AudioItem. It
 * releases trackInfoTask and pendingTrackInfoItem before it refills the fields and opens dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257192EmptyInfoRunnable implements Runnable
{
	final Radio257192 radio;
	final AudioItem item;

	Radio257192EmptyInfoRunnable(Radio257192 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track dialog using only the item's title and description, with all other
		// fields cleared.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// trackInfoScrollY is zeroed so the previous item's offset is not kept.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
