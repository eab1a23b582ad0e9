/*
 * Forwards the outcome of a StreamInfoTask for one AudioItem to the radio. A ShoutcastInfo result
 * goes to showTrackInfo together with the item captured at construction, while an error can at
 * most record its URL on the radio.
 */
package com.lanlevan.podcast;

final class Radio257189ResultListener implements StreamInfoTask.ResultListener {
    final Radio257189 radio;
    final AudioItem item;


    Radio257189ResultListener(Radio257189 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the failed URL; any other error code is ignored silently.
        if (errorCode == -3 || errorCode == -1)
            this.radio.lastFailedUrl = url;
    }
}
