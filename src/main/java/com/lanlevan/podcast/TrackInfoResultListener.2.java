package com.lanlevan.podcast;

final class TrackInfoResultListener
		implements StreamInfoTask.ResultListener {
	final Radio257210 radio;
	final AudioItem audioItem;

    TrackInfoResultListener(Radio257210 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the returned html in radio.lastBadHtml. Other errors
        // leave it unchanged.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
