/*
 * Runnable for a failed lookup on Radio257200. The radio is passed to Toast.makeText as its
 * Context, and Toast.makeText needs a thread that has a Looper.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

/**
 * When track info cannot be fetched, dismisses dialog 3 and shows a long toast instead.
 */
final class Radio257200ErrorToastRunnable implements Runnable {
    final Radio257200 radio;

    Radio257200ErrorToastRunnable(Radio257200 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
