/*
 * Finishes a track-info lookup for one item. It dismisses dialog 3, calls cancelTrackInfoLookup,
 * fills title and description from the item and artist, album and year from the result, then calls
 * updatePlaybackUi and shows dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257183TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio257183 activity;
    final AudioItem item;

    Radio257183TrackInfoCallback(Radio257183 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        // Always cleared, since this result carries no stream info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resets the saved scroll offset to 0, so the new text does not open at an earlier item's
        // position.
        activity.trackInfoScrollY = 0;
        // The flag is set before updatePlaybackUi and showDialog(2) run.
        activity.showingTrackInfo = true;
        activity.updatePlaybackUi();
        activity.showDialog(2);
    }
}
