/*
 * Ends a track-info lookup on Radio257224 that has no tags. It closes dialog 3, drops metadataTask
 * and trackInfoItem, fills the trackInfo fields and opens dialog 2, with showingTrackInfo set
 * before showDialog.
 */
package com.lanlevan.podcast;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Radio257224EmptyInfoRunnable implements Runnable {
    final Radio257224 radio;
    final AudioItem item;

    Radio257224EmptyInfoRunnable(Radio257224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.trackInfoItem = null;
        // Every other field is cleared so values from an earlier track do not remain.
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // The scroll position restarts at 0, as on the callback path.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
