/*
 * StreamInfoTask listener for one AudioItem on Radio257195. A ShoutcastInfo result goes to
 * showTrackInfo with that item, and the url is kept only for codes -3 and -1.
 */
package com.lanlevan.podcast;

final class Radio257195ResultListener implements StreamInfoTask.ResultListener {

	final Radio257195 radio;
	final AudioItem item;


	Radio257195ResultListener(final Radio257195 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onResult(final ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}


	@Override
	public final void onError(final String url, final int errorCode) {
		// Only for codes -3 and -1 is the url kept in lastBadHtml; other codes are
		// dropped.
		if ((errorCode == -3) ||
			(errorCode == -1)) {
			radio.lastBadHtml = url;
		}
	}
}
