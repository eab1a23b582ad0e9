package com.lanlevan.podcast;

final class Radio257205$15 implements TrackInfoDownloader.DownloadListener {
    final Radio257205 radio;
    final AudioItem item;
    Radio257205$15 (Radio257205 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        Radio257205.access$3100(radio, item, trackInfo);
    }
    @Override
    public final void onError(String errorMessage, int errorType) {
        // Types 0 and -2 leave lastErrorMessage as it was. Only -1 and -3 replace it.
        switch (errorType) {
            case 0:
            case -2:
                break;
            case -3:
                radio.lastErrorMessage = errorMessage;
                break;
            case -1:
                radio.lastErrorMessage = errorMessage;
                break;
        }
    }
}
