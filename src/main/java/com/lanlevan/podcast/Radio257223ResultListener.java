/*
 * StreamInfoTask always ends in onResult. On failure it first calls onError with the stream url
 * and a code, then onResult with ShoutcastInfo.empty(), so showTrackInfo runs for every lookup.
 */
package com.lanlevan.podcast;

/**
 * Passes fetched Shoutcast info to the outer activity together with the item it was requested for.
 */
final class Radio257223ResultListener implements StreamInfoTask.ResultListener {
	final Radio257223 							radio;
	final AudioItem 							item;

	Radio257223ResultListener(final Radio257223 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, int error) {
		// Only these two error codes keep the returned HTML. Other errors are ignored.
		if (error == -3 || error == -1) {
			radio.lastBadHtml = html;
		}
	}

}
