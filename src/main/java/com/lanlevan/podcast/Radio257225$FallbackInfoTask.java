package com.lanlevan.podcast;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is blanked, as
 * TrackInfoListener does for a null track.
 */
final class Radio257225$FallbackInfoTask implements Runnable {
    final Radio257225 radio;
    final AudioItem item;

    Radio257225$FallbackInfoTask(Radio257225 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio257225.resetPlaybackState(this.radio);
        Radio257225.dismissTrackInfo(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio257225.refreshTrackViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
