package com.lanlevan.podcast;

/**
 * Receives the Shoutcast info for one item and shows it on the radio screen.
 */
final class Radio257200ResultListener implements StreamInfoTask.ResultListener {
    final /* synthetic */ Radio257200 radio;
    final /* synthetic */ AudioItem item;

    Radio257200ResultListener(Radio257200 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item,info);
    }

    @Override
    public final void onError(String html, int quality) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are
        // ignored.
        if (quality == -3 || quality == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
