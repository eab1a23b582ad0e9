/*
 * Handles a finished track info lookup for one AudioItem on Radio257200. It removes dialog 3 and
 * calls clearPendingTrackInfo. It then writes the title, artist, album, year, Shoutcast text and
 * description, calls updateTrackInfoViews, sets showingTrackInfo, calls hideTrackInfoViews and
 * opens dialog 2. In the empty-info runnable for this radio, hideTrackInfoViews runs before the
 * fields are written, but here it runs after.
 */
package com.lanlevan.podcast;

final class Radio257200TrackInfoCallback implements TrackInfoCallback {
    final Radio257200 radio;
    final AudioItem item;

    Radio257200TrackInfoCallback(Radio257200 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.radio.removeDialog(3);
        // clearPendingTrackInfo runs before any field is written.
        this.radio.clearPendingTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks the artist, album and year, so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here. The title and description come from the
        // item, not from the lookup.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are updated before dialog 2 opens, so the dialog shows the new values.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.hideTrackInfoViews();
        this.radio.showDialog(2);
    }
}
