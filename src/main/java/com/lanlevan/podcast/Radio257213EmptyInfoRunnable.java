/*
 * Runnable that closes dialog 3 on a Radio257213 and clears its trackInfoTask and
 * gettingTrackInfoItem. It loads the item's title and description with blank artist, album, year
 * and Shoutcast fields, resets the scroll and opens dialog 2.
 */
package com.lanlevan.podcast;

/**
* Shows the track info dialog with only the item's own title and description
*/
final class Radio257213EmptyInfoRunnable
  implements Runnable
{
  final Radio257213 radio;
  final AudioItem item;

  Radio257213EmptyInfoRunnable(Radio257213 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the same sequence as the track-info callback but without lookup data, so only the
    // item's title and description are filled in.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.gettingTrackInfoItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Scroll goes back to 0 so the new text starts at the top.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
