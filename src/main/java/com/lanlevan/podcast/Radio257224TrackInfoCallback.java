/*
 * Completion callback of a tag lookup for one item on Radio257224. metadataTask is cleared as soon
 * as the result arrives, and trackInfoItem only after all fields and showingTrackInfo are set.
 * Title and description always come from the item, artist, album and year from the TrackInfo when
 * present, and the Shoutcast field is always emptied.
 */
package com.lanlevan.podcast;

/**
 * Fills the track-info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Radio257224TrackInfoCallback implements TrackInfoCallback {
    final Radio257224 radio;
    final AudioItem item;

    Radio257224TrackInfoCallback(Radio257224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.trackInfoTitle = item.title;
        // With no info, artist, album and year are set to empty, so values from an earlier track
        // are not shown.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared once the fields hold this item's values.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
