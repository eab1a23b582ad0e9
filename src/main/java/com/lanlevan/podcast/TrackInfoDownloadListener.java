package com.lanlevan.podcast;

final class TrackInfoDownloadListener implements ShoutcastInfoDownloader.DownloadListener {

    final AudioItem item;
    final Radio257201 radio;

    TrackInfoDownloadListener(Radio257201 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        Radio257201.handleShoutcastInfo(radio, item, info);
    }

    @Override
    public final void onDownloadError(String url, int failureKind) {
        // Only failure kinds -3 and -1 record the URL in lastBadHtml. Any other kind is ignored.
        if (failureKind == -3 || failureKind == -1)
            radio.lastBadHtml = url;
    }

}
