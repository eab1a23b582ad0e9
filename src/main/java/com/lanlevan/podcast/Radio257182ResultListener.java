package com.lanlevan.podcast;

final class Radio257182ResultListener
    implements StreamInfoTask.ResultListener
{

    Radio257182ResultListener(Radio257182 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio257182 radio;
    final AudioItem item;
}
