/*
 * Unlike the empty-info path, metadataTask, trackInfoItem and the trackInfo fields stay as they
 * are and dialog 2 is not shown; the activity is the toast's Context.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that no track info could be fetched.
 */
final class Radio257224ErrorToastRunnable implements Runnable {
    final Radio257224 radio;

    Radio257224ErrorToastRunnable(Radio257224 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
