/*
 * Copies a finished track-info lookup into the page for one item and shows dialog 2. Title and
 * description come from the item, artist, album and year come from the result or are blank, and
 * the Shoutcast text is blank.
 */
package com.lanlevan.podcast;

final class Radio257186TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio257186 radio;

  final AudioItem item;

  Radio257186TrackInfoCallback(Radio257186 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the track-info fields are reset and dialog 2 is shown.
    radio.removeDialog(3);
    radio.clearInfoLoadTask();
    radio.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // All fields are set before clearPendingTrackItem and showDialog(2) run.
    radio.clearPendingTrackItem();
    radio.showingTrackInfo = true;
    // Here the scroll reset comes after the fields are set, while the empty-info runnable does it
    // before them; either way it happens before showDialog(2).
    radio.resetTrackInfoScroll();
    radio.showDialog(2);
  }
}
