/*
 * Runnable that shows dialog 2 for an AudioItem when no track info was obtained, using only the
 * item's title and description. It closes dialog 3, drops currentTask and pendingItem, and resets
 * trackInfoScrollY to 0 before opening dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257191EmptyInfoRunnable implements Runnable {
    final Radio257191 radio;
    final AudioItem item;

    Radio257191EmptyInfoRunnable(Radio257191 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills dialog 2 the same way as Radio257191TrackInfoCallback but blanks every track field, since
        // no track info is available.
        radio.removeDialog(3);
        radio.currentTask = null;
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
