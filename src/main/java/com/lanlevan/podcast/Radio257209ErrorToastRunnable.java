/*
 * A Runnable for a failed lookup on Radio257209. It needs a thread with a Looper, as
 * Toast.makeText does, and it changes no fields of the activity.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257209ErrorToastRunnable implements Runnable {
    final Radio257209 radio;

    Radio257209ErrorToastRunnable(Radio257209 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast instead of the info dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
