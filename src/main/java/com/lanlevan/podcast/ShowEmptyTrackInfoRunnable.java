/*
 * Closes dialog 3 and opens dialog 2, filling the radio's track-info fields from the audio item's
 * title and description only. Artist, album, year and the shoutcast field are left blank, and the
 * info task and pending item are cleared.
 */
package com.lanlevan.podcast;

final class ShowEmptyTrackInfoRunnable
		implements Runnable {
    final Radio257210 radio;
	final AudioItem audioItem;

    ShowEmptyTrackInfoRunnable(Radio257210 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.pendingItem = null;
        radio.showingTrackInfo = true;
        // The fields are set before showDialog so that dialog 2 is built from the new values.
        radio.showDialog(2);
    }
}
