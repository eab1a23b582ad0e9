/*
 * Dismisses the radio's progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Radio257201 radio;
    UnableToGetTrackInfoRunnable(Radio257201 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio257201.PROGRESS_DIALOG);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
