package com.lanlevan.podcast;

final class Radio257222TrackInfoCallback implements TrackInfoCallback {
    final Radio257222 iRadio;
    final AudioItem iTrack;
    
        Radio257222TrackInfoCallback(final Radio257222 radio, final AudioItem track) {
            iRadio = radio;
            iTrack = track;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo result) {
            //dialog 3: fetching track info
            iRadio.removeDialog(3);
            // Fields are reset and then refilled; a null result leaves artist, album and year
            // empty, and the shoutcast text is always cleared.
            iRadio.resetTrackInfo();
            iRadio.trackInfoTitle = iTrack.title;
            if(result != null) {
                iRadio.trackInfoArtist = result.artist;
                iRadio.trackInfoAlbum = result.album;
                iRadio.trackInfoYear = result.year;
            } else {
                iRadio.trackInfoArtist = "";
                iRadio.trackInfoAlbum = "";
                iRadio.trackInfoYear = "";
            }
            iRadio.trackInfoShoutcast = "";
            iRadio.trackInfoDescription = iTrack.description;
            iRadio.refreshTrackInfo();
            iRadio.showingTrackInfo = true;
            // The dialog is prepared after the fields and refreshTrackInfo are set, then shown.
            iRadio.prepareTrackInfoDialog();
            //dialog 2: track info
            iRadio.showDialog(2);
        }
    }
