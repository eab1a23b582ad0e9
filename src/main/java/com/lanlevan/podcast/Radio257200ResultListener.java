/*
 * StreamInfoTask.ResultListener that holds Radio257200 and one AudioItem. onResult passes the
 * ShoutcastInfo with that item to showTrackInfo, and onError overwrites lastBadHtml with the url
 * for codes -3 and -1, so only the latest such url remains.
 */
package com.lanlevan.podcast;

/**
 * Receives the Shoutcast info for one item and shows it on the radio screen.
 */
final class Radio257200ResultListener implements StreamInfoTask.ResultListener {
    final Radio257200 radio;
    final AudioItem item;

    Radio257200ResultListener(Radio257200 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item,info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml. Other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = url;
        }
    }
}
