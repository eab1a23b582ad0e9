package com.lanlevan.podcast;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Radio257202 radio;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio257202 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  // Track info callback
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Kill "loading track info" dialog
    radio.removeDialog(3);
    Radio257202.dismissLoadingState(radio);

    // Set radio activity variables for dialog box to reference
    radio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty, so the dialog never shows values left
    // from an earlier track.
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
    // Cleared every time, because this path has no Shoutcast data.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    // All fields are set before the views are refreshed and the dialog is shown, so both read the
    // current track.
    Radio257202.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;

    Radio257202.updateTrackInfoState(radio);

    radio.showDialog(2); // Show "Track Info" Dialog
  }
}
