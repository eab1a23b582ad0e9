/*
 * Runnable fallback for when no track info is available for an item. It closes dialog 3, drops
 * loadTask and pendingTrack, blanks every field a lookup would fill, and opens dialog 2 for the
 * item.
 */
package com.lanlevan.podcast;

/**
* Shows the track info dialog with only the item's title and description.
*/
final class Radio257190EmptyInfoRunnable implements Runnable {
	
	final Radio257190 radio;
	final AudioItem item;
	
	Radio257190EmptyInfoRunnable(Radio257190 argRadio,
			AudioItem argItem
	) {
		super();
		radio = argRadio;
		item = argItem;
	}

    @Override
    public final void run() {
    	// Same steps as the track info callback, but without track info fields.
    	radio.removeDialog(3);
    	radio.loadTask = null;
		radio.pendingTrack = null;
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	// Resetting trackInfoScrollY to 0 keeps the previous item's offset from being reused.
    	radio.trackInfoScrollY = 0;
    	radio.trackInfoShowing = true;
    	radio.showDialog(2);
    }
    
}
