/*
 * Completion callback of a tag lookup for one track on Radio257222. Title and description come
 * from the track itself, and artist, album and year from the TrackInfo. Its call order differs
 * from Radio257222EmptyInfoRunnable, which prepares the dialog before filling the fields. Here
 * preparation comes last, just before dialog 2 opens.
 */
package com.lanlevan.podcast;

final class Radio257222TrackInfoCallback implements TrackInfoCallback {
    final Radio257222 radio;
    final AudioItem track;
    
        Radio257222TrackInfoCallback(final Radio257222 radio, final AudioItem track) {
            this.radio = radio;
            this.track = track;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo result) {
            //dialog 3: fetching track info
            radio.removeDialog(3);
            // Fields are reset and then refilled; a null result leaves artist, album and year
            // empty, and the shoutcast text is always cleared.
            radio.resetTrackInfo();
            radio.trackInfoTitle = track.title;
            // Null is the no-tags case; a non-null TrackInfo has its three fields copied as they
            // are, with no check of their own.
            if(result != null) {
                radio.trackInfoArtist = result.artist;
                radio.trackInfoAlbum = result.album;
                radio.trackInfoYear = result.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = track.description;
            radio.refreshTrackInfo();
            radio.showingTrackInfo = true;
            // The dialog is prepared after the fields and refreshTrackInfo are set, then shown.
            radio.prepareTrackInfoDialog();
            //dialog 2: track info
            radio.showDialog(2);
        }
    }
