package com.lanlevan.podcast;

/**
 * Shows track info for an item with only its title and description. The other fields are left
 * empty.
 */
final class ShowTrackInfoRunnable
    implements Runnable
{

    final Radio257198 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio257198 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        // Unlike TrackInfoListener, prepareTrackInfoDialog runs here before the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
