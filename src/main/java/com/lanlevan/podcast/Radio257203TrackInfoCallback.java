/*
 * Receives a TrackInfo lookup for one AudioItem and copies it into Radio257203's trackInfo fields
 * before opening dialog 2. The activity's trackInfoTask and pendingTrackItem are cleared in the
 * same step, so once this returns no lookup is marked as running.
 */
package com.lanlevan.podcast;

final class Radio257203TrackInfoCallback implements TrackInfoCallback {
	final Radio257203 radio;
	final AudioItem item;
	
	Radio257203TrackInfoCallback(Radio257203 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown, so they never appear together.
			radio.removeDialog(3);
			// Cleared before the fields below are filled, so the new values are not wiped.
			radio.trackInfoTask = null;
			// The title always comes from the playlist item; trackInfo supplies only artist, album
			// and year.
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
			// Always empty here, since this path has no Shoutcast data.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.pendingTrackItem = null;
			radio.showDialog(2);
	}
}
