package com.lanlevan.podcast;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Radio257226 activity) {
        this.activity = activity;
    }

    private final Radio257226 activity;

    @Override
    public final void run() {
        // Dialog 3 is the wait dialog.
        activity.removeDialog(3);
        // Closes the wait dialog and shows a toast instead of the info dialog.
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
