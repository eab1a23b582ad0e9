package com.lanlevan.podcast;

final class Radio257209$17 implements Runnable {
    final Radio257209 radio;
    
    final AudioItem item;

    Radio257209$17(Radio257209 activity, AudioItem ai) {
        radio = activity;
        item = ai;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio257209.access$5200(radio);
        Radio257209.access$5400(radio);
        // Unlike the TrackInfo callback, access$5400 runs here before the fields are assigned.
        radio.infoStationName = item.name;
        radio.infoAlbum = "";
        radio.infoArtist = "";
        radio.infoTitle = "";
        radio.infoComment = "";
        radio.infoUrl = item.url;
        Radio257209.access$5000(radio);
        radio.infoUpdated = true;
        radio.showDialog(2);
    }
}
