/*
 * Once track details arrive, dismisses dialog 3, clears the pending task and item, copies the
 * item's title and description plus the TrackInfo fields into the Radio257208 track-info fields,
 * then shows dialog 2.
 */
package com.lanlevan.podcast;

final class TrackInfoReadyCallback implements TrackInfoCallback {

    final Radio257208 radio;
    final AudioItem item;
    
    TrackInfoReadyCallback(Radio257208 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null; the
        // Shoutcast field is cleared in both cases.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
