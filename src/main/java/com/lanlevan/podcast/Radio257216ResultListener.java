/*
 * StreamInfoTask listener for one AudioItem on a Radio257216. onResult hands the ShoutcastInfo and
 * the item to showTrackInfo, and onError records its string in lastBadHtml for two codes only.
 */
package com.lanlevan.podcast;

final class Radio257216ResultListener
        implements StreamInfoTask.ResultListener
{
    final Radio257216 owner;
    final AudioItem item;

    Radio257216ResultListener(Radio257216 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int statusCode)
    {
        // Only these two status codes keep the url in lastBadHtml; any other error is dropped
        // with no effect.
        if ((statusCode == -3) || (statusCode == -1))
        {
            this.owner.lastBadHtml = url;
        }
    }
}
