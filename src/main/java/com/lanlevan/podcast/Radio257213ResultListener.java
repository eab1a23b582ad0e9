/*
 * StreamInfoTask listener bound to one Radio257213 and one AudioItem. onResult forwards the
 * ShoutcastInfo to showTrackInfo with that item, and onError records the HTML in lastBadHtml for
 * two codes only.
 */
package com.lanlevan.podcast;

/**
* Stream info result listener for an audio item
*/
final class Radio257213ResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio257213 radio;
  final AudioItem item;

  Radio257213ResultListener(Radio257213 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
	
  @Override
  public final void onResult(ShoutcastInfo info)
  {
    // The result is passed on together with the item it was requested for.
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
      // The HTML is kept only for error codes -3 and -1. All other errors are ignored.
      if (errorCode == -3 || errorCode == -1) {
          radio.lastBadHtml = html;
      }
  }
}
