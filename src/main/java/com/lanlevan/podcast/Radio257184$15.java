package com.lanlevan.podcast;

final class Radio257184$15 implements StreamInfoTask.ResultListener {
    final Radio257184 radio;
    final AudioItem item;

    Radio257184$15(final Radio257184 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onPlaylistData(final ShoutcastInfo info) {
        Radio257184.access$3100(this.radio, this.item, info);
    }

    @Override
    public final void onPlaylistError(final String playlist, final int i) {
        // Only error codes -3 and -1 keep the failing text in lastBadHtml; other codes are
        // dropped.
        if (i == -3 || i == -1) {
            this.radio.lastBadHtml = playlist;
        }
    }
}
