/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info text, leaving the
 * page's track-info fields unchanged.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257183ErrorToastRunnable
    implements Runnable
{

    final Radio257183 activity;

    Radio257183ErrorToastRunnable(Radio257183 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
