/*
 * Handles the result of a track-info request for one audio item. It takes the title and
 * description from the item and the artist, album and year from the result, leaving them blank
 * when the result is null. It clears the info task, then closes dialog 3 and opens dialog 2
 * scrolled to the top.
 */
package com.lanlevan.podcast;

final class TrackInfoLoadCallback
		implements TrackInfoCallback {
    final Radio257210 radio;
	final AudioItem audioItem;

    TrackInfoLoadCallback(Radio257210 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared because a track-info result does not supply it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // The request is done, so the pending item is cleared before dialog 2 opens.
        radio.pendingItem = null;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
