/*
 * Shows track info built from the item alone: it closes the progress dialog, clears the radio's
 * pending task and item, copies the title and description, and blanks the artist, album, year and
 * Shoutcast fields. It then resets scrolling and opens the info dialog.
 */
package com.lanlevan.podcast;

final class DefaultTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Radio257201 radio;

    DefaultTrackInfoRunnable(Radio257201 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio257201.PROGRESS_DIALOG);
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
        radio.showDialog(Radio257201.GET_INFO_DIALOG);
    }

}
