/*
 * Failure path of a track lookup on Radio257222. Neither resetTrackInfo nor any trackInfo field or
 * showingTrackInfo is touched, so whatever the activity held before stays; radio serves as the
 * toast's Context.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257222ErrorToastRunnable implements Runnable {
        final Radio257222 radio;
        
        Radio257222ErrorToastRunnable(final Radio257222 radio) {
            this.radio = radio;
        }
        
        @Override
        public final void run() {
            //dialog 3: fetching track info
            radio.removeDialog(3);
            // Failure path: the fetching dialog is dismissed and a long toast shown instead of the
            // track info dialog.
            Toast.makeText(radio, com.lanlevan.podcast.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
