package com.lanlevan.podcast;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Radio257202 radio;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio257202 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Kill "loading track info" dialog
    radio.removeDialog(3);

    Radio257202.dismissLoadingState(radio);

    Radio257202.updateTrackInfoState(radio);

    // Set radio activity variables for dialog box to reference
    radio.trackInfoTitle = item.title;
    // Only title and description are known here. The other fields are blanked so values from an
    // earlier track don't appear.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio257202.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;

    radio.showDialog(2); // Show "Track Info" Dialog
  }
}
