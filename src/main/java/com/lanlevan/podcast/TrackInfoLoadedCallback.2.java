package com.lanlevan.podcast;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    final Radio257201 radio;

    TrackInfoLoadedCallback(Radio257201 r, AudioItem i) {
        radio = r;
        item = i;
    }

    /**
     * Closes dialog 3 and fills the track fields before showing dialog 2. A null info leaves
     * artist, album and year empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio257201.endTrackInfoRequest(radio);
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257201.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio257201.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

}
