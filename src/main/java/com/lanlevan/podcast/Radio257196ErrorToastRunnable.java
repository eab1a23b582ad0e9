/*
 * Error Runnable for Radio257196 that removes dialog 3 and shows a long unable_to_get_track_info
 * toast, with the radio as the Context.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257196ErrorToastRunnable
implements Runnable {
    final Radio257196 radio;

    Radio257196ErrorToastRunnable(Radio257196 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
