package com.lanlevan.podcast;

/**
 * Same dialog as TrackInfoReadyCallback, but with no lookup. Artist, album, year and Shoutcast are
 * always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Radio257208 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio257208 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissNotification();
        radio.clearTrackInfoTimer();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoIcon();
        radio.showingTrackInfo = true;
        // All fields are set before the dialog is shown.
        radio.showDialog(2);
    }
}
