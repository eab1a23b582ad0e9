package com.lanlevan.podcast;

/**
 * Receives the result of a stream info lookup for an audio item.
 */
final class StreamInfoListener implements StreamInfoTask.ResultListener {

  final AudioItem item;
  final Radio257221 radio;

  StreamInfoListener(Radio257221 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result) {
    radio.showTrackInfo(item, result);
  }

  /**
   * Errors with any other code are dropped without effect.
   */
  @Override
  public final void onError(String url, int code) {
    // Keep the text that came with these codes
    if (code == -3
        || code == -1) {
      radio.lastBadHtml = url;
    }
  }
}
