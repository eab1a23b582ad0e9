/*
 * Handles a finished track info lookup for one AudioItem by writing the result into the radio's
 * trackInfo fields and then opening dialog 2. The title and description always come from the item,
 * artist, album and year come from the TrackInfo, and the Shoutcast text is always cleared.
 */
package com.lanlevan.podcast;

final class Radio257189TrackInfoCallback implements TrackInfoCallback {
    final Radio257189 radio;
    final AudioItem item;


    Radio257189TrackInfoCallback(Radio257189 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        // Drops the radio's reference to the lookup task now that its result has arrived.
        this.radio.metadataTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Null info leaves artist, album and year blank rather than null.
        if (info == null) {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        } else {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // Fields and the scroll offset are set before showDialog(2), so the dialog reads the new
        // values.
        this.radio.showingTrackInfo = true;
        // pendingTrack is cleared only once the fields hold this item's values.
        this.radio.pendingTrack = null;
        this.radio.showDialog(2);
    }
}
