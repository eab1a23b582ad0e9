/*
 * Fills the activity's track info fields from an AudioItem and the fetched TrackInfo, then
 * replaces the remote-info progress dialog with the track info dialog.
 */
package com.lanlevan.podcast;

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
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Drops the finished task reference along with its progress dialog.
        activity.removeDialog(Radio257198.Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);
        activity.Radio257198_trackTask = null;
        activity.Radio257198_trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if(trackInfo != null)
        {
            activity.Radio257198_trackInfoArtist = trackInfo.artist;
            activity.Radio257198_trackInfoAlbum = trackInfo.album;
            activity.Radio257198_trackInfoYear = trackInfo.year;
        } else
        {
            activity.Radio257198_trackInfoArtist = "";
            activity.Radio257198_trackInfoAlbum = "";
            activity.Radio257198_trackInfoYear = "";
        }
        // The shoutcast text and scroll position are reset for each item, and every field is set
        // before showDialog is called.
        activity.Radio257198_trackInfoShoutcast = "";
        activity.Radio257198_trackInfoDescription = item.description;
        activity.Radio257198_trackInfoScrollY = 0;
        activity.Radio257198_showingTrackInfo = true;
        activity.Radio257198_pendingItem = null;
        activity.showDialog(Radio257198.Radio257198_CUSTOM_DIALOG_TRACK_INFO);
    }
}
