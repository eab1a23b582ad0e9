/*
 * Completion callback of a tag lookup for one item on Radio257227. It closes dialog 3 and resets
 * the activity's track info. It then sets title and description from the item and artist, album
 * and year from the TrackInfo, and applies the fields. Last it sets showingTrackInfo, refreshes
 * the views and opens dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257227TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio257227 radio;
  final AudioItem item;
  
  Radio257227TrackInfoCallback(Radio257227 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Without track info, the fields are set to empty strings so nothing from the previous track is
   * left showing.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackYear = trackInfo.year;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    // This path has no stream information, so the Shoutcast field is always cleared.
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    // All fields are set before they are applied and the dialog is shown.
    radio.applyTrackInfoFields();
    radio.showingTrackInfo = true;
    radio.refreshTrackInfoViews();
    radio.showDialog(2);
  }
}
