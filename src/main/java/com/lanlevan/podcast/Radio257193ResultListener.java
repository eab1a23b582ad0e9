/*
 * StreamInfoTask.ResultListener for Radio257193 that is bound to one AudioItem. onResult hands the
 * ShoutcastInfo and that item to showTrackInfo, and onError writes the url to lastBadHtml only for
 * codes -3 and -1.
 */
package com.lanlevan.podcast;

/**
 * Passes stream results for one item back to the radio object it was created with.
 */
final class Radio257193ResultListener implements StreamInfoTask.ResultListener{
	
	/**
     * {@code Radio257193} to be notified
     */
    final Radio257193 radio;
    
    /**
     * {@code AudioItem} to be notified of
     */
    final AudioItem item;

	Radio257193ResultListener(final Radio257193 radio, final AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo info){
		// The item is final and set at construction, so each item needs its own listener.
		radio.showTrackInfo(item, info);
	}
	
	/**
	 * Remembers the string for error codes -3 and -1
	 */
	@Override
	public final void onError(final String url, final int code){
		// Other codes are ignored. Only the most recent matching URL is kept.
		if (code == -3 || code == -1) {
            radio.lastBadHtml = url;
        }
	}
		
}
