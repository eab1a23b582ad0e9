/*
 * Shows dialog 2 for an item without using fetched data. It dismisses dialog 3, clears pendingTask
 * and pendingItem, and fills only title and description from the item.
 */
package com.lanlevan.podcast;

final class Radio257184EmptyInfoRunnable implements Runnable {
    final Radio257184 radio;
    final AudioItem item;

    Radio257184EmptyInfoRunnable(final Radio257184 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the null-trackInfo path of the callback, but without fetched data.
        this.radio.removeDialog(3);
        // The callback clears these same two fields, pendingTask right away and pendingItem just
        // before showing dialog 2.
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // All four metadata fields are blanked, and only title and description come from the item.
        this.radio.trackInfoArtist = (this.radio.trackInfoAlbum = (this.radio.trackInfoYear = (this.radio.trackInfoShoutcast = "")));
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
