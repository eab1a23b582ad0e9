/*
 * Runnable that removes dialog 3 from a Radio257216 and shows a long toast built from the
 * unable_to_get_track_info string resource. All track-info fields are left unchanged.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257216ErrorToastRunnable
        implements Runnable
{
    final Radio257216 owner;

    Radio257216ErrorToastRunnable(Radio257216 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dropped and the user gets a message instead of track info.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
