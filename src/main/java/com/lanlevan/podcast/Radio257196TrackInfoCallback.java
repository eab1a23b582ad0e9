/*
 * Completes a track info lookup for one AudioItem on Radio257196. It removes dialog 3, releases
 * metadataTask, and rewrites every trackInfo field with the item's title and description and the
 * lookup's artist, album and year. It then empties the Shoutcast text and opens dialog 2 only
 * after all fields are written.
 */
package com.lanlevan.podcast;

/**
 * Fills the track-info fields from a lookup result and shows dialog 2.
 */
final class Radio257196TrackInfoCallback
implements TrackInfoCallback {
    final Radio257196 radio;
    final AudioItem item;

    Radio257196TrackInfoCallback(Radio257196 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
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
        // trackInfoScrollY restarts at 0 for each item shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared after the fields are set here, unlike the fallback runnable,
        // which clears it first.
        radio.gettingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
