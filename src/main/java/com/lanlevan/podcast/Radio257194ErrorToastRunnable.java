/*
 * Failure Runnable for Radio257194 lookups, in which the radio both owns dialog 3 and serves as
 * the Context for a long toast showing unable_to_get_track_info.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257194ErrorToastRunnable implements Runnable {
    final Radio257194 radio;
    
    Radio257194ErrorToastRunnable(Radio257194 radio) {
        this.radio = radio;
    }

    /**
     * Removes dialog 3 and shows a long toast instead of the track info dialog.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
                       .show();
    }
}
