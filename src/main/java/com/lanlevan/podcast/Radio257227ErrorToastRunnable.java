/*
 * Failure path of a track-info lookup on Radio257227. It calls no resetTrackInfo, sets no
 * trackInfo field and opens no dialog 2; the activity serves as the toast's Context.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257227ErrorToastRunnable
  implements Runnable
{
  final Radio257227 radio;
  
  Radio257227ErrorToastRunnable(Radio257227 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first so the toast is not left under it.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
