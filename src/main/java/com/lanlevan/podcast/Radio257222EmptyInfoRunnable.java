package com.lanlevan.podcast;

final class Radio257222EmptyInfoRunnable implements Runnable {
    final Radio257222 iRadio;
    final AudioItem iTrack;
    
        Radio257222EmptyInfoRunnable(final Radio257222 radio, final AudioItem track) {
            iRadio = radio;
            iTrack = track;
        }
        
        @Override
        public final void run() {
            //dialog 3: fetching track info
            iRadio.removeDialog(3);
            iRadio.resetTrackInfo();
            // Unlike the callback path, the dialog is prepared here before the fields are filled
            // in; only title and description come from the track.
            iRadio.prepareTrackInfoDialog();
            iRadio.trackInfoTitle = iTrack.title;
            iRadio.trackInfoArtist = "";
            iRadio.trackInfoAlbum = "";
            iRadio.trackInfoYear = "";
            iRadio.trackInfoShoutcast = "";
            iRadio.trackInfoDescription = iTrack.description;
            iRadio.refreshTrackInfo();
            iRadio.showingTrackInfo = true;
            //dialog 2: track info
            iRadio.showDialog(2);
        }
    }
