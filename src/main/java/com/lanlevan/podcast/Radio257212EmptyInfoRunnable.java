/*
 * Runnable that closes dialog 3 on a Radio257212, clears currentLoader and pendingItem, and fills
 * the track-info fields from the AudioItem with blank artist, album, year and Shoutcast. It then
 * resets the scroll, sets showingTrackInfo and opens dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257212EmptyInfoRunnable
  implements Runnable
{
  final Radio257212 radio;
  final AudioItem item;

  Radio257212EmptyInfoRunnable(Radio257212 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fallback has no track info, so it fills the same fields with empty strings.
    this.radio.removeDialog(3);

    this.radio.currentLoader = null;

    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    // Only the title and description come from the item.
    this.radio.trackInfoDescription = this.item.description;
    // Scroll goes back to 0 so an earlier scroll offset does not carry over to this item.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
