/*
 * Runnable that closes dialog 3 on a Radio257215 and clears pendingTask and pendingItem. It sets
 * the title and description from the item with blank artist, album, year and Shoutcast, then opens
 * dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257215EmptyInfoRunnable implements Runnable {
    final Radio257215 radio;
    final AudioItem item;

    Radio257215EmptyInfoRunnable(Radio257215 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
