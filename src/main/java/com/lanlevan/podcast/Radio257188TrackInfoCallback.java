/*
 * Writes a finished track-info lookup into the page and shows dialog 2. The title goes to
 * trackInfoTitle, and artist, album and year go to trackArtist, trackAlbum and trackYear, or
 * become blank when the result is null.
 */
package com.lanlevan.podcast;

final class Radio257188TrackInfoCallback implements TrackInfoCallback {
    final Radio257188 radio;
    final AudioItem item;

    Radio257188TrackInfoCallback(Radio257188 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // Always cleared on this path.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // pendingItem is cleared only after every field is filled, while infoTask was cleared
        // right after dialog 3 was removed.
        this.radio.pendingItem = null;
        this.radio.showDialog(2); // show track info
    }
}
