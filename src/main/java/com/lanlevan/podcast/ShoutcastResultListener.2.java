package com.lanlevan.podcast;

/**
 * Routes StreamInfoTask results back to the activity and audio item it was created for.
 */
final class ShoutcastResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio257202 radio;
  final AudioItem item;

  ShoutcastResultListener(Radio257202 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  // Shoutcast track info results
  @Override
  public final void onTrackInfo(ShoutcastInfo trackInfo)
  {
    // Pass the Shoutcast track info on to the activity
    Radio257202.showTrackInfo(radio, item, trackInfo);
  }

  // Raw response with its status code; kept for status codes -3 and -1
  @Override
  public final void onResponse(String html, int httpStatusCode)
  {
    if (httpStatusCode == -3 || httpStatusCode == -1)
    {
      // Only the most recent such response is kept; each one overwrites the last.
      radio.lastBadHtml = html;
    }
  }
}
