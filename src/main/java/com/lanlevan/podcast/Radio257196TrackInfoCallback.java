package com.lanlevan.podcast;

/**
 * Fills the track-info fields from a lookup result and shows dialog 2.
 */
final class Radio257196TrackInfoCallback
implements TrackInfoCallback {
    final Radio257196 this$0;
    final AudioItem val$item;

    Radio257196TrackInfoCallback(Radio257196 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // The pending item is cleared after the fields are set here, unlike the fallback runnable,
        // which clears it first.
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
