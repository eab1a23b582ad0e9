/*
 * On failure StreamInfoTask calls onError first and then onResult with ShoutcastInfo.empty(), so
 * showTrackInfo runs for every lookup, after lastBadHtml may have been set. -3 is ERROR_HTTP and
 * -1 is ERROR_NOT_SHOUTCAST; the network error -2 is not kept.
 */
package com.lanlevan.podcast;

/**
 * Passes stream-info results for one item back to the activity.
 */
final class Radio257224ResultListener implements StreamInfoTask.ResultListener {
    final Radio257224 radio;
    final AudioItem item;

    Radio257224ResultListener(Radio257224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 (the server has no status page) keep the stream's url on the
        // activity, so it is not asked again. Other statuses are ignored.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }

    }
}
