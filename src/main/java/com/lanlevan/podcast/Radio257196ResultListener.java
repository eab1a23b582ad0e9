/*
 * StreamInfoTask listener bound to one AudioItem, whose onResult calls showTrackInfo with that
 * item. onError returns early for any code other than -3 or -1, so lastFailedUrl changes only for
 * those two codes.
 */
package com.lanlevan.podcast;

/**
 * Relays stream-info results to the activity for this item.
 */
final class Radio257196ResultListener
implements StreamInfoTask.ResultListener {
    final Radio257196 radio;
    final AudioItem item;

    Radio257196ResultListener(Radio257196 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 record the failed URL. Other errors are ignored.
        if (error != -3 && error != -1) {
            return;
        }
        radio.lastFailedUrl = url;
    }
}
