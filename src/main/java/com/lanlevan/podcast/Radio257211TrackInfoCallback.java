/*
 * Fills the activity's track-info fields for one audio item once track info arrives, removing
 * dialog 3 first and showing dialog 2 last. Title and description come from the item; artist,
 * album and year come from the TrackInfo, or are empty strings when it is null.
 */
package com.lanlevan.podcast;

final class Radio257211TrackInfoCallback implements TrackInfoCallback {
    final Radio257211 radio;
    final AudioItem item;

    Radio257211TrackInfoCallback(Radio257211 radio, AudioItem resultItem) {
        this.radio = radio;
        this.item = resultItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo ) {
		// 3: please-wait dialog
		radio.removeDialog(3);
    	radio.currentTask = null;
    	radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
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
		radio.trackInfoScrollY = 0;  // set after resetting track info
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		// 2: track info dialog
		radio.showDialog(2);
	}
}
