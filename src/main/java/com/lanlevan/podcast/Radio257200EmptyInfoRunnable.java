/*
 * Fallback for Radio257200 when an AudioItem has no track info. Instead of setting task fields
 * directly, it calls clearPendingTrackInfo, then hides the views and writes the fields from the
 * item, leaving the rest blank. It then calls updateTrackInfoViews and sets showingTrackInfo
 * before opening dialog 2.
 */
package com.lanlevan.podcast;

/**
 * Shows the item's own title and description in dialog 2 with the other fields blank.
 */
final class Radio257200EmptyInfoRunnable implements Runnable {
    final Radio257200 radio;
    final AudioItem item;

    Radio257200EmptyInfoRunnable(Radio257200 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearPendingTrackInfo();
        // The views are hidden before their fields are refilled.
        this.radio.hideTrackInfoViews();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // updateTrackInfoViews is called only after all six fields are written.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
