/*
 * Handles a TrackInfo lookup for one AudioItem on Radio257205. It clears metadataTask, fills every
 * trackInfo field from the item and, when present, the result, resets the scroll offset to 0,
 * clears pendingTrack and opens dialog 2 as the last step.
 */
package com.lanlevan.podcast;

final class Radio257205TrackInfoCallback implements TrackInfoCallback {
    final Radio257205 radio;
    final AudioItem item;
    Radio257205TrackInfoCallback (Radio257205 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year blank instead of null.
        radio.removeDialog(3);
        radio.metadataTask = null;
        // Title and description are taken from the item whether or not trackInfo is present.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, so no station info from an earlier track carries over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingTrack is cleared after showingTrackInfo is set and just before the dialog opens.
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
