/*
 * Shows dialog 2 on Radio257205 for one AudioItem without lookup data. It first drops dialog 3 and
 * clears metadataTask and pendingTrack, so the activity holds neither a running task nor a waiting
 * item once the dialog opens.
 */
package com.lanlevan.podcast;

final class Radio257205EmptyInfoRunnable implements Runnable {
    final Radio257205 radio;
    final AudioItem item;
    Radio257205EmptyInfoRunnable (Radio257205 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
    @Override
    public final void run() {
        // Fallback with no track info: only the title and description come from the item, and
        // every other field is blanked.
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
