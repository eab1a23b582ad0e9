package com.lanlevan.podcast;

/**
 * Fills and shows the track info dialog once track metadata for one item arrives.
 */
final class TrackInfoListener implements TrackInfoCallback
{

    final Radio257198 activity;
    final AudioItem item;

    TrackInfoListener(Radio257198 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result gives empty fields, so values from a previously shown track never carry
        // over.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // The flag is set before showDialog, so dialog callbacks see it already set.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
