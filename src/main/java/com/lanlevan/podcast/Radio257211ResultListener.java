/*
 * Relays a StreamInfoTask outcome for one audio item: a result shows the item's track info with
 * the Shoutcast data, error codes -3 and -1 store the HTML in lastBadHtml, and other codes do
 * nothing.
 */
package com.lanlevan.podcast;

final class Radio257211ResultListener
    implements StreamInfoTask.ResultListener {

    final Radio257211 radio;
    final AudioItem item;

    Radio257211ResultListener(Radio257211 radio, AudioItem resultItem) {
        this.radio = radio;
        this.item = resultItem;
    }

	@Override
	public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int resultCode) {
        if(resultCode == -3
                || resultCode == -1) {
        radio.lastBadHtml = html;
              }
	}
}
