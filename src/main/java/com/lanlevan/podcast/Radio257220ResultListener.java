/*
 * Bridges a StreamInfoTask to Radio257220 for one item. On failure StreamInfoTask calls onError
 * and then onResult with ShoutcastInfo.empty(), so showTrackInfo runs for every lookup. The first
 * onError argument is the stream url; -3 is ERROR_HTTP and -1 is ERROR_NOT_SHOUTCAST, while the
 * network code -2 is not kept.
 */
package com.lanlevan.podcast;

final class Radio257220ResultListener implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Radio257220 radio;
	
	Radio257220ResultListener(Radio257220 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}


		@Override
		public final void onError(String html, int responseCode) {
			// Only response codes -3 and -1 keep the page in lastBadHtml; other errors are
			// ignored.
			if (responseCode == -3 || responseCode == -1) {
				radio.lastBadHtml = html;
			}
		}
		
}
