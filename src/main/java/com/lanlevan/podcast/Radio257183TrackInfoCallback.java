package com.lanlevan.podcast;

final class Radio257183TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio257183 activity;
    final AudioItem item;

    Radio257183TrackInfoCallback(Radio257183 radio257183, AudioItem audioitem)
    {
        activity = radio257183;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        // Always cleared, since this result carries no stream info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before updatePlaybackUi and showDialog(2) run.
        activity.showingTrackInfo = true;
        activity.updatePlaybackUi();
        activity.showDialog(2);
    }
}
