/*
 * Binds one AudioItem to a StreamInfoTask so the radio can show that item's info when the task
 * succeeds. A success goes to showTrackInfo with the stored item, and a failure with code -3 or -1
 * stores the response text on the radio, replacing any earlier value.
 */
package com.lanlevan.podcast;

/**
* Callback for {@link StreamInfoTask} results.
*/
final class Radio257190ResultListener implements StreamInfoTask.ResultListener {
	
	final Radio257190 radio;
	final AudioItem item;
	Radio257190ResultListener(Radio257190 argRadio,
			AudioItem argItem
	) {
		super();
		radio = argRadio;
		item = argItem;
	}

    /**
     * Passes the received stream info on to the activity.
     * @param streamInfo the stream info
     */
    @Override
    public final void onResult(ShoutcastInfo streamInfo) {
    	
    	// The item passed is the one fixed at construction, not one read from the result.
    	radio.showTrackInfo(item, streamInfo);
    	
    }
    
    /**
     * Keeps the response text for result codes -3 and -1.
     * @param badHtml the text of the response
     * @param result the result code
     */
    @Override
    public final void onError(String badHtml, int result) {
    
    	// Other result codes leave lastBadHtml unchanged.
    	if(result == -3 || result == -1) {
        	radio.lastBadHtml = badHtml;
    	}
    
    }
}
