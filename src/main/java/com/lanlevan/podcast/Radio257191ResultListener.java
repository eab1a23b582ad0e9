/*
 * StreamInfoTask listener that holds the radio and one AudioItem. A successful ShoutcastInfo
 * result is passed with that item to showTrackInfo, and selected errors are kept.
 */
package com.lanlevan.podcast;

final class Radio257191ResultListener implements StreamInfoTask.ResultListener {
    final Radio257191 radio;
    final AudioItem item;

    Radio257191ResultListener(Radio257191 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 record the url as lastBadHtml; other errors are ignored.
        if (error == -3 || error == -1) {
            // A later matching error overwrites the value stored here.
            radio.lastBadHtml = url;
        }
    }
}
