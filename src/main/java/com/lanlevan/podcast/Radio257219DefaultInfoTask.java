/*
 * Runnable that shows dialog 2 for the item, using only its title and description and blanking the
 * other track-info fields.
 */
package com.lanlevan.podcast;

final class Radio257219DefaultInfoTask implements Runnable
{
	 final Radio257219      radio;
	 final AudioItem item;

	 Radio257219DefaultInfoTask(Radio257219 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		// Clearing the task and pending item marks the lookup finished before dialog 2 is shown.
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
