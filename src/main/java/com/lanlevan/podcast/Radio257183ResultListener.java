/*
 * Passes a stream-info result, together with the captured item, to the page's showTrackInfo. On
 * error it writes lastBadHtml for only two codes and otherwise does nothing.
 */
package com.lanlevan.podcast;

/**
 * Stream info listener bound to the item the lookup was started for.
 */
final class Radio257183ResultListener
    implements StreamInfoTask.ResultListener
{

    final Radio257183 activity;
    final AudioItem item;

    Radio257183ResultListener(Radio257183 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // keep the url that failed with these error codes
        if(code == -3 || code == -1)
            activity.lastBadHtml = url;
    }
}
