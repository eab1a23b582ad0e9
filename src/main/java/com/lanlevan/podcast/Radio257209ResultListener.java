/*
 * Forwards a found ShoutcastInfo, together with the item, to radio.showTrackInfo. On an error it
 * shows nothing and records only the failing url in radio.lastBadHtml, and only for codes -3 and
 * -1.
 */
package com.lanlevan.podcast;

/**
 * Receives StreamInfoTask results for one AudioItem and passes them to radio.
 */
final class Radio257209ResultListener implements StreamInfoTask.ResultListener {
	final Radio257209 radio;
	
    final AudioItem item;

    Radio257209ResultListener(Radio257209 activity, AudioItem ai) {
        radio = activity;
        item = ai;
    }

    @Override
    public final void onResult(ShoutcastInfo sci) {
        radio.showTrackInfo(item, sci);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only codes -3 and -1 keep the message; other errors are ignored.
        if (errCode == -3 || errCode == -1) {
            radio.lastBadHtml = url;
        }
    }
}
