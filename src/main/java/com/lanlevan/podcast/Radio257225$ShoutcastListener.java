/*
 * Passes a stream-info result for one item to openTrackInfo. On error, only codes -3 and -1 keep
 * the raw HTML in lastBadHtml; other errors are dropped.
 */
package com.lanlevan.podcast;

final class Radio257225$ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio257225 radio;
    final AudioItem item;

    Radio257225$ShoutcastListener(Radio257225 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shout) {
        this.radio.openTrackInfo(this.item, shout);
    }

    @Override
    public final void onError(String rawHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = rawHtml;
        }
    }
}
