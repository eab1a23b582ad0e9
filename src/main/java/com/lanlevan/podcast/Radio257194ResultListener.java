/*
 * Relays StreamInfoTask outcomes for one AudioItem to Radio257194. A success reaches showTrackInfo
 * along with the stored item, and a failure with code -3 or -1 overwrites lastBadHtml with the
 * url, so only the latest such url is kept.
 */
package com.lanlevan.podcast;

/**
 * Listener for the stream lookup of one item. Shoutcast info is passed on to the activity together
 * with that item.
 */
final class Radio257194ResultListener implements StreamInfoTask.ResultListener {
    final Radio257194 radio;
    final AudioItem item;
    
    Radio257194ResultListener(Radio257194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only error types -3 and -1 keep the url. Any other result leaves lastBadHtml
        // unchanged.
        if (code == -3 || code == -1)
            radio.lastBadHtml = url;
    }
}
