/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; unlike the other
 * handlers, it leaves infoTask and pendingItem as they were.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
		implements Runnable {
    final Radio257210 radio;

    ShowTrackInfoErrorRunnable(Radio257210 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
