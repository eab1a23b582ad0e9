package com.lanlevan.podcast;

final class TrackInfoFallback implements Runnable {

    TrackInfoFallback(Radio257226 activity, AudioItem ai) {
        this.activity = activity;
        this.audioItem = ai;
    }

    private final Radio257226 activity;
    private final AudioItem audioItem;

    @Override
    public final void run() {
        // Dialog 3 is the wait dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        Radio257226.dismissTrackInfoWaitDialog(activity);
        // Shows the same dialog as TrackInfoDialogCallback without track info, only title and
        // description. The callback is cleared before the fields are set.
        activity.clearTrackInfoCallback();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateShoutcastIndicator();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
