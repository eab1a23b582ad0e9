package com.lanlevan.podcast;

final class Radio257205$17 implements Runnable {
    final Radio257205 radio;
    final AudioItem item;
    Radio257205$17 (Radio257205 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
    @Override
    public final void run() {
        // Fallback with no track info: only the title and description come from the item, and
        // every other field is blanked.
        radio.removeDialog(3);
        Radio257205.access$5200(radio);
        Radio257205.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio257205.access$5000(radio);
        radio.showTrackInfo = true;
        radio.showDialog(2);
    }
}
