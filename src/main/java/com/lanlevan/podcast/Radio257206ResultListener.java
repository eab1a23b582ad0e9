/*
 * Passes StreamInfoTask outcomes for one AudioItem to Radio257206. A result goes straight to
 * radio.showTrackInfo together with the item; an error shows nothing and can at most record the
 * url in lastBadHtml.
 */
package com.lanlevan.podcast;

final class Radio257206ResultListener
	implements StreamInfoTask.ResultListener
{
	final Radio257206 radio;
	final AudioItem item;

	Radio257206ResultListener(Radio257206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
	   radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
	   // Only codes -3 and -1 store the url in lastBadHtml. Other codes are ignored.
	   if ((code == -3) ||
	       (code == -1)) {
	      this.radio.lastBadHtml = url;
	   }
	}
}
