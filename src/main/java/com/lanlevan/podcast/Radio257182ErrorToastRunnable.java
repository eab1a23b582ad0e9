package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257182ErrorToastRunnable
    implements Runnable
{

    Radio257182ErrorToastRunnable(Radio257182 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio257182 radio;
}
