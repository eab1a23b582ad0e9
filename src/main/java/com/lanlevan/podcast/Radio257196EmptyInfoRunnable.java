/*
 * Runs when no track info is available for an AudioItem on Radio257196. It releases metadataTask
 * and gettingTrackInfoItem before any field is written, then sets every trackInfo field, resets
 * trackInfoScrollY to 0 and sets showingTrackInfo before opening dialog 2.
 */
package com.lanlevan.podcast;

/**
 * Fallback that shows the dialog with only the item's title and description, clearing the other
 * fields.
 */
final class Radio257196EmptyInfoRunnable
implements Runnable {
    final Radio257196 radio;
    final AudioItem item;

    Radio257196EmptyInfoRunnable(Radio257196 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.gettingTrackInfoItem = null;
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
