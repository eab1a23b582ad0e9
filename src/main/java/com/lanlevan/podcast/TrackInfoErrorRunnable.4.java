package com.lanlevan.podcast;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. A toast needs a Looper thread, so run this on the UI
 * thread.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Radio257208 radio;
    
    TrackInfoErrorRunnable(Radio257208 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        final Toast t = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
