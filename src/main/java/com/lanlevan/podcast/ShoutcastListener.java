/*
 * Receives StreamInfoTask results for one AudioItem and passes a ShoutcastInfo to the activity's
 * showTrackInfo; an error is dropped unless its code is -3 or -1, which keep the returned HTML in
 * the activity.
 */
package com.lanlevan.podcast;

final class ShoutcastListener implements StreamInfoTask.ResultListener
{

    final Radio257198 activity;
    final AudioItem item;

    ShoutcastListener(Radio257198 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            activity.Radio257198_lastBadHtml = html;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }
}
