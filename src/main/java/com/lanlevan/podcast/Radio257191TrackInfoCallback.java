/*
 * Completes a track info lookup for one AudioItem. It takes down dialog 3, releases currentTask,
 * refills every trackInfo field on the radio and then opens dialog 2. The title and description
 * come from the item, artist, album and year come from the TrackInfo when it is present, and the
 * Shoutcast text is always emptied.
 */
package com.lanlevan.podcast;

final class Radio257191TrackInfoCallback implements TrackInfoCallback {
    final Radio257191 radio;
    final AudioItem item;

    Radio257191TrackInfoCallback(Radio257191 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the filled-in fields.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo blanks these fields, so values from an earlier track are not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // trackInfoScrollY is reset to 0 for each new item shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Here pendingItem is cleared after showingTrackInfo is set; Radio257191EmptyInfoRunnable clears it before
        // filling the fields.
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
