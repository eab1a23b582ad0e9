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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
