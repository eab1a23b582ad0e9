/*
 * Binds a stream-info lookup to the page and the item it was started for. A result is passed with
 * that item to showTrackInfo, and certain error codes record the failing url.
 */
package com.lanlevan.podcast;

final class Radio257182ResultListener
    implements StreamInfoTask.ResultListener
{

    Radio257182ResultListener(Radio257182 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
        if(code == -3 || code == -1)
            radio.lastBadHtml = url;
    }

    final Radio257182 radio;
    final AudioItem item;
}
