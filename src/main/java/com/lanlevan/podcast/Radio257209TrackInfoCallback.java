/*
 * Copies a TrackInfo lookup for one AudioItem into Radio257209's trackInfo fields and opens dialog
 * 2. metadataTask is cleared first and gettingTrackInfo last, and the scroll offset restarts at 0.
 */
package com.lanlevan.podcast;

final class Radio257209TrackInfoCallback implements TrackInfoCallback {
	final Radio257209 radio;
    
    final AudioItem item;

    Radio257209TrackInfoCallback(Radio257209 activity, AudioItem ai) {
        radio = activity;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // A null TrackInfo still opens dialog 2, with year, artist and album blanked so earlier
        // values don't show.
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.trackInfoTitle = item.title;
        if (ti != null) {
            radio.trackInfoYear = ti.year;
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
        } else {
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        radio.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the TrackInfo.
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.gettingTrackInfo = null;
        radio.showDialog(2);
    }
}
