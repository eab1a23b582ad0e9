package com.lanlevan.podcast;

final class Radio257182TrackInfoCallback
    implements TrackInfoCallback
{

    Radio257182TrackInfoCallback(Radio257182 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.currentLoader = null;
        Radio257182 radio257182 = radio;
        String s = item.title;
        radio257182.trackInfoTitle = s;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    final Radio257182 radio;
    final AudioItem item;
}
