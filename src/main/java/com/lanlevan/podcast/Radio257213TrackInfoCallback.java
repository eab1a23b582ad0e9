/*
 * TrackInfoCallback for one AudioItem on a Radio257213. It closes dialog 3, clears trackInfoTask
 * and fills title and description from the item. Artist, album and year come from the TrackInfo,
 * or are blank when it is null. It then clears gettingTrackInfoItem and opens dialog 2.
 */
package com.lanlevan.podcast;

/**
* Called when the track info has been retrieved
*/
final class Radio257213TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio257213 radio;
  final AudioItem item;

  Radio257213TrackInfoCallback(Radio257213 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // When there is no result, artist, album and year are set to empty so the previous track's
    // values are not shown.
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
    // Shoutcast text is blank on this path whether or not trackInfo is null.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    // The flag is set before the dialog is shown.
    radio.showingTrackInfo = true;
    radio.gettingTrackInfoItem = null;
    radio.showDialog(2);
  }
}
