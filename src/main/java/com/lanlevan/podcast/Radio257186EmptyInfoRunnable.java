/*
 * Shows dialog 2 for an item with blank artist, album, year and Shoutcast text. Before that it
 * dismisses dialog 3 and calls clearInfoLoadTask, resetTrackInfoScroll and clearPendingTrackItem
 * on the page.
 */
package com.lanlevan.podcast;

final class Radio257186EmptyInfoRunnable
  implements Runnable
{
  final Radio257186 radio;

  final AudioItem item;

  Radio257186EmptyInfoRunnable(Radio257186 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Same first two steps as the track-info callback, which also calls clearInfoLoadTask right
    // after removing dialog 3.
    radio.clearInfoLoadTask();
    // Unlike the listener path, the scroll is reset before the fields are filled. Only title and
    // description come from the item.
    radio.resetTrackInfoScroll();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.clearPendingTrackItem();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
