/*
 * Runnable that removes dialog 3 from a Radio257215 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257215ErrorToastRunnable implements Runnable {
    final Radio257215 radio;

    Radio257215ErrorToastRunnable(Radio257215 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Only the dialog is removed; no track info dialog is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
