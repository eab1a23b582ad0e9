/*
 * TrackInfoCallback that closes dialog 3 on a Radio257215 and clears pendingTask. It fills the
 * track-info fields from the item and the optional TrackInfo, then clears pendingItem and opens
 * dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257215TrackInfoCallback implements TrackInfoCallback {
    final Radio257215 radio;
    final AudioItem item;

    Radio257215TrackInfoCallback(Radio257215 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blank; the description always comes from
        // the audio item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always blank here, with or without trackInfo.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll resets to 0 so each new dialog starts at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingItem is cleared only after all fields are set.
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
