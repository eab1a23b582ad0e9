package com.lanlevan.podcast;

final class DefaultTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Radio257201 radio;

    DefaultTrackInfoRunnable(Radio257201 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio257201.endTrackInfoRequest(radio);
        Radio257201.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257201.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
