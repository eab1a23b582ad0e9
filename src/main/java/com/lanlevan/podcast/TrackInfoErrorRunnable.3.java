package com.lanlevan.podcast;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Radio257202 radio;

  TrackInfoErrorRunnable(Radio257202 radio)
  {
    this.radio = radio;
  }

  /**
   * Only the loading dialog is removed; track info fields and state are left unchanged.
   */
  @Override
  public final void run()
  {
    // Kill "loading track info" dialog
    radio.removeDialog(3);

    // Popup error message when track info is unavailable
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
