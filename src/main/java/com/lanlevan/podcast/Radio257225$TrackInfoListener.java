/*
 * Handles a track-info lookup for one item by filling the activity's info fields, clearing
 * infoTask and pendingItem, and showing dialog 2 in place of dialog 3.
 */
package com.lanlevan.podcast;

final class Radio257225$TrackInfoListener implements TrackInfoCallback {
    final Radio257225 radio;
    final AudioItem item;

    Radio257225$TrackInfoListener(Radio257225 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty, so only
        // the item's own title and description are shown.
        if (track != null) {
            this.radio.trackArtist = track.artist;
            this.radio.trackAlbum = track.album;
            this.radio.trackYear = track.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.scrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
