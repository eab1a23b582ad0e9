/*
 * Turns a finished TrackInfo lookup into the state that Radio257193's DIALOG_SHOW_TRACK_INFO
 * displays. The steps run in this order: close DIALOG_GETTING_TRACK_INFO, release loadTask, write
 * the title, then artist, album and year (blank when info is null), then the empty Shoutcast text,
 * the description and a zero scroll offset, set showingTrackInfo, clear pendingItem, and finally
 * open the dialog.
 */
package com.lanlevan.podcast;

/**
 * Fills the radio's track-info fields for one item, then shows dialog 2.
 */
final class Radio257193TrackInfoCallback implements TrackInfoCallback{
	
	/**
     * {@code Radio257193} to be notified
     */
    final Radio257193 radio;
    
    /**
     * {@code AudioItem} to be notified of
     */
    final AudioItem item;

	Radio257193TrackInfoCallback(final Radio257193 radio, final AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	
	/**
     * @param info    Track info, or {@code null} if none was found
     */
	@Override
	public final void onTrackInfo(final TrackInfo info){
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(Radio257193.DIALOG_GETTING_TRACK_INFO);
        // loadTask is released as soon as its result arrives.
        radio.loadTask = null;
        // The title and description come from the item in both branches.
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            // Blanked rather than left alone, so values from a previous track never carry over.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on both branches, because this callback never supplies Shoutcast data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(Radio257193.DIALOG_SHOW_TRACK_INFO);
	}
		
}
