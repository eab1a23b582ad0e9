/*
 * StreamInfoTask listener tied to one Radio257215 and one AudioItem. onResult passes the
 * ShoutcastInfo to showTrackInfo with that item, and onError keeps its string for two codes only.
 */
package com.lanlevan.podcast;

final class Radio257215ResultListener implements StreamInfoTask.ResultListener {
    final Radio257215 radio;
    final AudioItem item;

    Radio257215ResultListener(Radio257215 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 keep the url as lastBadHtml; any other error is ignored.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = url;
        }    
    }
}
