/*
 * Fallback path for Radio257193 that shows DIALOG_SHOW_TRACK_INFO when no track info is available.
 * It closes DIALOG_GETTING_TRACK_INFO and releases loadTask and pendingItem. It then overwrites
 * every trackInfo field with the item's title and description or an empty string, and resets the
 * scroll offset and sets showingTrackInfo before the dialog opens.
 */
package com.lanlevan.podcast;

/**
 * Shows track info for an item with only its title and description, leaving artist, album and year
 * blank.
 */
final class Radio257193EmptyInfoRunnable implements Runnable{
	
	/**
     * {@code Radio257193} to be notified
     */
    final Radio257193 radio;
    
    /**
     * {@code AudioItem} to be notified of
     */
    final AudioItem item;

	Radio257193EmptyInfoRunnable(final Radio257193 radio, final AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run(){
		// Unlike the callback variant, loading is removed before the fields are set.
		radio.removeDialog(Radio257193.DIALOG_GETTING_TRACK_INFO);				
        radio.loadTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio257193.DIALOG_SHOW_TRACK_INFO);
	}
		
}
