/*
 * Carries one page and item through a stream-info lookup. onResult passes the result with that
 * item to showTrackInfo, and onError changes lastBadHtml only for the codes it checks, leaving it
 * unchanged otherwise.
 */
package com.lanlevan.podcast;

/**
 * Listener for a track info download on behalf of the given radio and item.
 */
final class Radio257188ResultListener implements StreamInfoTask.ResultListener {
    final Radio257188 radio;
    final AudioItem item;

    Radio257188ResultListener(Radio257188 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // ResultListener
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override // ResultListener
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url; other errors are ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = url;
        }
    }
}
