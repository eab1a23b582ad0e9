/*
 * Shows dialog 2 on Radio257209 from one AudioItem alone, with artist, album, year and Shoutcast
 * text blank. metadataTask and gettingTrackInfo are cleared first, so no lookup stays marked as
 * running.
 */
package com.lanlevan.podcast;

final class Radio257209EmptyInfoRunnable implements Runnable {
    final Radio257209 radio;
    
    final AudioItem item;

    Radio257209EmptyInfoRunnable(Radio257209 activity, AudioItem ai) {
        radio = activity;
        item = ai;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.gettingTrackInfo = null;
        // Unlike the TrackInfo callback, gettingTrackInfo is cleared before the fields are set.
        radio.trackInfoTitle = item.title;
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
