/*
 * Receives the TrackInfo lookup result for one AudioItem and turns it into the state that dialog 2
 * displays. Every trackInfo field on the radio is overwritten on each call, so nothing from a
 * prior item survives. loadTask and pendingTrack are both cleared, and showDialog(2) comes last,
 * after all fields are set.
 */
package com.lanlevan.podcast;

/**
* Callback that fills in the track info of an item and shows it.
*/
final class Radio257190TrackInfoCallback implements TrackInfoCallback {
	
	final Radio257190 radio;
	final AudioItem item;
	
	Radio257190TrackInfoCallback(Radio257190 argRadio,
			AudioItem argItem
	) {
		super();
		radio = argRadio;
		item = argItem;
	}

    /**
     * Fills the track info fields from the item and the given track info
     * and shows the track info dialog.
     * @param trackInfo the track info, or null if none was found
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	
    	// Dialog 3 is removed before dialog 2 is shown with the new fields.
    	radio.removeDialog(3);
    	// Dropping loadTask releases the radio's reference to the finished lookup.
    	radio.loadTask = null;
    	
    	radio.trackInfoTitle = item.title;
    	if(trackInfo != null) {
    		radio.trackInfoArtist = trackInfo.artist;
    		radio.trackInfoAlbum = trackInfo.album;
    		radio.trackInfoYear = trackInfo.year;
    	}
    	else {
    		// With no track info, artist, album and year are blanked so nothing stale is shown.
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
    	// The Shoutcast text is always blank on this path, because only item and TrackInfo data
    	// are used.
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.trackInfoScrollY = 0;
    	radio.trackInfoShowing = true;
		radio.pendingTrack = null;
    	radio.showDialog(2);
    }
}
