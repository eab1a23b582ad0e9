package com.lanlevan.podcast;

final class Radio257192$16 implements TrackInfoCallback
{
	final Radio257192 radio;
	final AudioItem item;

	Radio257192$16(Radio257192 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year blank. The shoutcast text is cleared
		// before checkForShoutcast runs.
		radio.removeDialog(3);
		radio.removeTrackInfoReceiver();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.checkForShoutcast();
		// Set before showDialog(2) and after the handler is stopped.
		radio.showingTrackInfo = true;
		radio.stopHandler();
		radio.showDialog(2);
	}
}
