/*
 * Dismisses dialog 3 and reports the failure with a long toast of the unable_to_get_track_info
 * string. No track field changes, and dialog 2 is not shown.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257186ErrorToastRunnable
  implements Runnable
{
  final Radio257186 radio;

  Radio257186ErrorToastRunnable(Radio257186 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // The activity serves as the Context for the toast, shown after dialog 3 is removed.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
