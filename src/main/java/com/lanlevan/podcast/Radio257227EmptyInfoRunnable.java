/*
 * Closes dialog 3 and opens dialog 2 for an item on Radio257227 when there are no tags. Its order
 * differs from Radio257227TrackInfoCallback. Here refreshTrackInfoViews runs right after
 * resetTrackInfo, before the fields are set, while the callback calls it after
 * applyTrackInfoFields.
 */
package com.lanlevan.podcast;

final class Radio257227EmptyInfoRunnable
  implements Runnable
{
  final Radio257227 radio;
  final AudioItem item;
  
  Radio257227EmptyInfoRunnable(Radio257227 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Fallback with no track info: only the item's title and description are shown, and every other
   * field is blank.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.refreshTrackInfoViews();
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    // The fields reach the dialog's views when showDialog prepares it.
    radio.applyTrackInfoFields();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
