/*
 * TrackInfoCallback that writes a TrackInfo result for one AudioItem into the Radio257214
 * track-info fields and opens dialog 2. Before that it closes dialog 3 and clears trackInfoTask.
 */
package com.lanlevan.podcast;

final class Radio257214TrackInfoCallback
		implements TrackInfoCallback
{
	final Radio257214 radio;
	final AudioItem item;

	Radio257214TrackInfoCallback(Radio257214 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		// The title and description always come from the item, even when info is null.
		this.radio.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			// Blanks replace the values from an earlier track when no info came back.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Shoutcast text stays blank on this path even when info is present.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		// Set before showDialog(2), which may read it while building the dialog.
		this.radio.showingTrackInfo = true;
		// pendingTrackItem is cleared last, right before the dialog opens.
		this.radio.pendingTrackItem = null;
		this.radio.showDialog(2);
	}
}
