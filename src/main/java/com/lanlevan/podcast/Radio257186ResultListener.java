/*
 * Forwards a stream-info result for its captured item to the page's showTrackInfo. Errors change
 * only lastBadHtml, and only for the two codes checked below.
 */
package com.lanlevan.podcast;

final class Radio257186ResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio257186 radio;

  final AudioItem item;

  Radio257186ResultListener(Radio257186 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response as lastBadHtml; other error codes are ignored.
    if ((code == -3) || (code == -1))
      radio.lastBadHtml = response;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    radio.showTrackInfo(item, info);
  }
}
