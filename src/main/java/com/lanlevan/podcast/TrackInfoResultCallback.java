/*
 * Copies a track info lookup result into radio's track info fields and shows dialog 2, after first
 * removing dialog 3 and stopping the lookup; the title and description always come from the audio
 * item.
 */
package com.lanlevan.podcast;

/**
 * Fills in the track info fields from the looked-up info and shows the track
 * info dialog.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {

  final AudioItem item;
  final Radio257221 radio;

  TrackInfoResultCallback(Radio257221 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    radio.removeDialog(3);
    radio.stopTrackInfoLookup();

    radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with empty strings for artist, album and year.
    if (result != null) {
      radio.trackInfoArtist = result.artist;
      radio.trackInfoAlbum = result.album;
      radio.trackInfoYear = result.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.applyTrackInfo();

    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();

    radio.showDialog(2);
  }
}
