/*
 * Applies a finished track-info lookup to the page. The item supplies title and description, the
 * result supplies artist, album and year, and the Shoutcast text is blanked. pendingTask is
 * cleared first and pendingItem last, just before dialog 2 is shown.
 */
package com.lanlevan.podcast;

final class Radio257184TrackInfoCallback implements TrackInfoCallback {
    final Radio257184 radio;
    final AudioItem item;

    Radio257184TrackInfoCallback(final Radio257184 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so it is rebuilt fresh the next time.
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            // With no track info, artist, album and year are cleared so values from a previous
            // item are not shown.
            this.radio.trackInfoAlbum = (this.radio.trackInfoArtist = "");
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
