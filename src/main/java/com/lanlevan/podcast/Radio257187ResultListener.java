/*
 * Holds the page and the item a stream-info lookup was started for. A result is handed on with
 * that item, and an error is kept only for the codes checked in onError.
 */
package com.lanlevan.podcast;

final class Radio257187ResultListener implements StreamInfoTask.ResultListener {
	final Radio257187 radio;
	final AudioItem item;

	Radio257187ResultListener(Radio257187 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		// Passes the item and the stream info to showTrackInfo.
		this.radio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other failures are dropped.
		if ((errorCode == -3) || (errorCode == -1))
			this.radio.lastBadHtml = html;
	}
}
