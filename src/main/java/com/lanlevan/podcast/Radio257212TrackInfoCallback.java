/*
 * TrackInfoCallback for one AudioItem that copies a lookup result into the Radio257212 track-info
 * fields and opens dialog 2. Artist, album and year come from the TrackInfo when it is present.
 * Title and description always come from the item, and the Shoutcast text is blanked.
 */
package com.lanlevan.podcast;

final class Radio257212TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio257212 radio;
  final AudioItem item;

  Radio257212TrackInfoCallback(Radio257212 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens.
    this.radio.removeDialog(3);

    // currentLoader is cleared so the radio no longer holds a loader once this result is handled.
    this.radio.currentLoader = null;
    this.radio.trackInfoTitle = this.item.title;

    // A null result leaves empty strings rather than null in the artist, album and year fields.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared for this kind of item.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    // The flag is set before showDialog, which reads the fields set above.
    this.radio.showingTrackInfo = true;

    // pendingItem is cleared only after every field is set, just before the dialog opens.
    this.radio.pendingItem = null;
    this.radio.showDialog(2);
  }
}
