package com.lanlevan.podcast;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    TrackInfoDialogCallback(Radio257226 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    private final Radio257226 activity;
    private AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the wait dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the info dialog, with artist, album and year set to blanks so
        // nothing carries over from an earlier track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is cleared every time, before the dialog is scrolled to its top.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
