package com.lanlevan.podcast;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Radio257201 radio;
    UnableToGetTrackInfoRunnable(Radio257201 r) {
        radio = r;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the track dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
