/*
 * Passes the outcome of a stream info lookup for one item to the radio. A result goes to
 * showTrackInfo, and a failure of kind -3 or -1 records its URL as lastBadHtml.
 */
package com.lanlevan.podcast;

final class TrackInfoDownloadListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Radio257201 radio;

    TrackInfoDownloadListener(Radio257201 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int failureKind) {
        if (failureKind == -3 || failureKind == -1)
            radio.lastBadHtml = url;
    }

}
