/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257225$InfoFailedTask implements Runnable {
    final Radio257225 radio;

    Radio257225$InfoFailedTask(Radio257225 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
