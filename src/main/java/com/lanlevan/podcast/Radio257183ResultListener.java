package com.lanlevan.podcast;

/**
 * Stream info listener bound to the item the lookup was started for.
 */
final class Radio257183ResultListener
    implements StreamInfoTask.ResultListener
{

    final Radio257183 activity;
    final AudioItem item;

    Radio257183ResultListener(Radio257183 radio257183, AudioItem audioitem)
    {
        activity = radio257183;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // keep the page returned with these error codes
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
