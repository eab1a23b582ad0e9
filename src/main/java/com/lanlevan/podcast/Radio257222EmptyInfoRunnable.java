/*
 * Shows dialog 2 for a track on Radio257222 without any fetched tags, working through the
 * activity's helpers. The order is: resetTrackInfo, then prepareTrackInfoDialog, then the title
 * and description with every other field blank, then refreshTrackInfo, and last the
 * showingTrackInfo flag and showDialog.
 */
package com.lanlevan.podcast;

final class Radio257222EmptyInfoRunnable implements Runnable {
    final Radio257222 radio;
    final AudioItem track;
    
        Radio257222EmptyInfoRunnable(final Radio257222 radio, final AudioItem track) {
            this.radio = radio;
            this.track = track;
        }
        
        @Override
        public final void run() {
            //dialog 3: fetching track info
            radio.removeDialog(3);
            radio.resetTrackInfo();
            // Unlike the callback path, the dialog is prepared here before the fields are filled
            // in; only title and description come from the track.
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = track.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = track.description;
            radio.refreshTrackInfo();
            // As on the callback path, the flag is true before showDialog runs.
            radio.showingTrackInfo = true;
            //dialog 2: track info
            radio.showDialog(2);
        }
    }
