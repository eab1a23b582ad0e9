package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257183ErrorToastRunnable
    implements Runnable
{

    final Radio257183 activity;

    Radio257183ErrorToastRunnable(Radio257183 radio257183)
    {
        activity = radio257183;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG, so the failure message stays up longer.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
