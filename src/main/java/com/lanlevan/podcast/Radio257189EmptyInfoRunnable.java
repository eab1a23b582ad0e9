/*
 * Shows dialog 2 for an item using only its title and description, after dismissing dialog 3 and
 * clearing metadataTask and pendingTrack. Artist, album, year and Shoutcast text are set to empty
 * strings rather than null.
 */
package com.lanlevan.podcast;

final class Radio257189EmptyInfoRunnable implements Runnable {
    final Radio257189 radio;
    final AudioItem item;


    Radio257189EmptyInfoRunnable(Radio257189 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.metadataTask = null;
        this.radio.pendingTrack = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
