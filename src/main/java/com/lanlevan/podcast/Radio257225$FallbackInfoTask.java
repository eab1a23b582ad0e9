/*
 * Fills the activity's track-info fields from the audio item alone, blanking artist, album, year
 * and shoutcast text. It also clears the pending info task and item, resets scrolling, and swaps
 * dialog 3 for dialog 2.
 */
package com.lanlevan.podcast;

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
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.scrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
