/*
 * Links a StreamInfoTask to Radio257227 for one item. On failure onError comes first with the
 * stream url and a code, then onResult with ShoutcastInfo.empty(). -3 (ERROR_HTTP) and -1
 * (ERROR_NOT_SHOUTCAST) are kept, while the network code -2 is not.
 */
package com.lanlevan.podcast;

final class Radio257227ResultListener implements StreamInfoTask.ResultListener
{
  final Radio257227 radio;
  final AudioItem item;
  
  Radio257227ResultListener(Radio257227 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Shows the stream information for the item that was current when the request started.
   */
  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    radio.showTrackInfo(item, shoutcastInfo);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only these two error codes keep the HTML. All other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      radio.lastBadHtml = html;
    }
  }
}
