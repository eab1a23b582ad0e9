/*
 * Connects a StreamInfoTask to Radio257192 for one AudioItem. A ShoutcastInfo result is passed to
 * showTrackInfo with that item, and the url is kept only for codes -3 and -1.
 */
package com.lanlevan.podcast;

final class Radio257192ResultListener implements StreamInfoTask.ResultListener
{
	final Radio257192 radio;
	final AudioItem item;

	Radio257192ResultListener(Radio257192 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String url, int err) {
		// Only error codes -3 and -1 keep the url. Other errors are dropped.
		if (err == -3 || err == -1) {
			radio.lastBadHtml = url;
		}
	}
}
