/*
 * Completes a track info lookup for one AudioItem on Radio257194. metadataTask is released, all
 * trackInfo fields are rewritten from the item and the TrackInfo, and pendingTrackInfoItem is
 * cleared just before dialog 2 opens.
 */
package com.lanlevan.podcast;

final class Radio257194TrackInfoCallback implements TrackInfoCallback {
    final Radio257194 radio;
    final AudioItem item;
    
    Radio257194TrackInfoCallback(Radio257194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * A null result shows blank artist, album and year. The Shoutcast field is always cleared.
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.metadataTask = null;
        // The title and description always come from the item, never from trackInfo.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each new item starts with trackInfoScrollY at 0.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }

}
