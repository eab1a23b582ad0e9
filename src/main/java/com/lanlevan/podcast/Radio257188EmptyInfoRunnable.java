/*
 * Shows dialog 2 for an item with no looked-up metadata. It dismisses dialog 3, clears infoTask
 * and pendingItem, takes title and description from the item, and blanks artist, album, year and
 * Shoutcast text.
 */
package com.lanlevan.podcast;

final class Radio257188EmptyInfoRunnable implements Runnable {
    final Radio257188 radio;
    final AudioItem item;

    Radio257188EmptyInfoRunnable(Radio257188 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // Resets the scroll offset to 0 for the new content.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2); // show track info
    }
}
