package com.lanlevan.podcast;

/**
 * Fills in the track info fields from the audio item alone and shows the
 * track info dialog.
 */
final class TrackInfoFallback implements Runnable {

  final AudioItem item;
  final Radio257221 radio;

  TrackInfoFallback(Radio257221 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.stopTrackInfoLookup();
    radio.prepareTrackInfoDialog();

    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.applyTrackInfo();

    radio.showingTrackInfo = true;

    radio.showDialog(2);
  }
}
