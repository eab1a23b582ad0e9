/*
 * Runnable that closes dialog 3 on a Radio257212 and then shows a long toast that track info could
 * not be fetched; no track-info field changes.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257212ErrorToastRunnable
  implements Runnable
{
  final Radio257212 radio;

  Radio257212ErrorToastRunnable(Radio257212 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 before showing the message.
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
