package com.lanlevan.podcast;

final class Radio257182EmptyInfoRunnable
    implements Runnable
{

    Radio257182EmptyInfoRunnable(Radio257182 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.currentLoader = null;
        radio.pendingItem = null;
        Radio257182 radio257182 = radio;
        String s = item.title;
        radio257182.trackInfoTitle = s;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257182 radio;
    final AudioItem item;
}
