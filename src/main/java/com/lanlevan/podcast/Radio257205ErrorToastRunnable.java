/*
 * When run, removes dialog 3 from the held Radio257205 and shows the unable-to-get-track-info text
 * as a long toast; it needs a thread with a Looper, as Toast.makeText does.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257205ErrorToastRunnable implements Runnable {
    final Radio257205 radio;
    Radio257205ErrorToastRunnable (Radio257205 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind it.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
