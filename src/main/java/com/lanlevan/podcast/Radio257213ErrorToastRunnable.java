/*
 * Runnable that takes dialog 3 down from a Radio257213 and then shows a long toast with the
 * unable_to_get_track_info string; no track-info state changes.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

/**
* Shows a toast that the track info could not be retrieved
*/
final class Radio257213ErrorToastRunnable
  implements Runnable
{
  final Radio257213 radio;

  Radio257213ErrorToastRunnable(Radio257213 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
