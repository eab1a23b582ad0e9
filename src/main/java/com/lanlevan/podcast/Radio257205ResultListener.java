/*
 * Relays StreamInfoTask outcomes for one AudioItem to Radio257205: a result goes with the item to
 * radio.showTrackInfo, while an error shows nothing and at most stores its url in
 * radio.lastBadHtml.
 */
package com.lanlevan.podcast;

final class Radio257205ResultListener implements StreamInfoTask.ResultListener {
    final Radio257205 radio;
    final AudioItem item;
    Radio257205ResultListener (Radio257205 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
    @Override
    public final void onResult(ShoutcastInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String url, int code) {
        // Codes 0 and -2 leave lastBadHtml as it was. Only -1 and -3 replace it.
        switch (code) {
            case 0:
            case -2:
                break;
            case -3:
                radio.lastBadHtml = url;
                break;
            case -1:
                radio.lastBadHtml = url;
                break;
        }
    }
}
