package com.lanlevan.podcast;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports by toast that track info could not be fetched.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    final Radio257198 activity;

    TrackInfoErrorRunnable(Radio257198 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
