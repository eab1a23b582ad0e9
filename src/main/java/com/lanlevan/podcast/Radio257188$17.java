package com.lanlevan.podcast;

final class Radio257188$17 implements Runnable {
    final Radio257188 radio;
    final AudioItem item;

    Radio257188$17(Radio257188 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio257188.access$5200(this.radio);
        Radio257188.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio257188.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2); // show track info
    }
}
