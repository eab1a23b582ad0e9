package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257184ErrorToastRunnable implements Runnable {
    final Radio257184 radio;

    Radio257184ErrorToastRunnable(final Radio257184 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
