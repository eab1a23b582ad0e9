/*
 * Ties a StreamInfoTask to Radio257203 for one AudioItem. A successful lookup goes, together with
 * that item, to radio.showTrackInfo; a failed one never shows anything and can at most store its
 * url in radio.lastBadHtml.
 */
package com.lanlevan.podcast;

final class Radio257203ResultListener implements StreamInfoTask.ResultListener {
	final Radio257203 radio;
	final AudioItem item;
	
	Radio257203ResultListener(Radio257203 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the url in lastBadHtml. Other errors are
		// dropped.
		if ((code == -3) || (code == -1)) {
			radio.lastBadHtml = url;
		}
	}
}
