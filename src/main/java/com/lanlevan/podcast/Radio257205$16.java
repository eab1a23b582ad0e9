package com.lanlevan.podcast;

final class Radio257205$16 implements TrackInfoCallback {
    final Radio257205 radio;
    final AudioItem item;
    Radio257205$16 (Radio257205 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // genre blank instead of null.
        radio.removeDialog(3);
        Radio257205.access$5200(radio);
        radio.trackTitle = item.title;
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackGenre = trackInfo.genre;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        // Always cleared, so no comment from an earlier track carries over.
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio257205.access$5000(radio);
        radio.showTrackInfo = true;
        Radio257205.access$5400(radio);
        radio.showDialog(2);
    }
}
