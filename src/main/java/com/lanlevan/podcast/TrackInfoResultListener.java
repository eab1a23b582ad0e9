/*
 * Passes Shoutcast info for a track to Radio257208.showTrackInfo, and on error codes -3 or -1
 * keeps the returned HTML in lastBadHtml; any other code is ignored.
 */
package com.lanlevan.podcast;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio257208 radio;
    final AudioItem item;
    
    TrackInfoResultListener(Radio257208 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
	    if (code == -3 || code == -1) {
	        radio.lastBadHtml = html;
	    }
	}
	
}
