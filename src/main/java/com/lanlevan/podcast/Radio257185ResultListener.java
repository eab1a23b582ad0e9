/*
 * Connects a stream-info lookup back to the Radio257185 page. Results go to showTrackInfo, and
 * errors with code -3 or -1 store the given text in lastBadHtml.
 */
package com.lanlevan.podcast;

final class Radio257185ResultListener implements StreamInfoTask.ResultListener {
	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
					// Forwards the item captured when this listener was created, not whatever is
					// playing when the result arrives.
					radio.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(final String html, int code) {
		// Only codes -3 and -1 record the page; any other code leaves lastBadHtml unchanged.
		if(code == -3 || code == -1)
			radio.lastBadHtml = html;
	}
		final Radio257185 radio;
		final AudioItem item;
		/**
		 * Both fields are final, so one listener serves exactly one page and item.
		 */
		Radio257185ResultListener(Radio257185 radio, AudioItem item) {
			this.radio = radio;this.item = item;
		}


		
}
