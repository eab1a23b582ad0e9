/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info text; the track-info
 * fields are left untouched.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257182ErrorToastRunnable
    implements Runnable
{

    Radio257182ErrorToastRunnable(Radio257182 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio257182 radio;
}
