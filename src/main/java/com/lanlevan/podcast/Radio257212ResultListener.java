/*
 * Listener given to a StreamInfoTask for one AudioItem. A result goes to the radio's showTrackInfo
 * with that item, and for two error codes the HTML is stored in lastBadHtml.
 */
package com.lanlevan.podcast;

final class Radio257212ResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio257212 radio;
  final AudioItem item;

  Radio257212ResultListener(Radio257212 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only these two codes keep the returned HTML; any other error is dropped.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
}
