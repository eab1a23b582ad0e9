package com.lanlevan.podcast;

final class Radio257215TrackInfoCallback implements TrackInfoCallback {
    final Radio257215 this$0;
    final AudioItem val$a;

    Radio257215TrackInfoCallback(Radio257215 r, AudioItem a) {
        this$0 = r;
        val$a = a;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$a.title;
        // Without track info, artist, album and year are blank; the description always comes from
        // the audio item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
