/*
 * Ties a stream-info lookup to one page and item. A result goes with that item to showTrackInfo,
 * and errors are filtered by code as noted below.
 */
package com.lanlevan.podcast;

final class Radio257184ResultListener implements StreamInfoTask.ResultListener {
    final Radio257184 radio;
    final AudioItem item;

    Radio257184ResultListener(final Radio257184 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 keep the failing url in lastBadHtml; other codes are
        // dropped.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = url;
        }
    }
}
