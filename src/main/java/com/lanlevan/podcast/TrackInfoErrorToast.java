/*
 * Closes dialog 3 on radio and shows a long toast saying the track info could not be retrieved.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

  final Radio257221 radio;

  TrackInfoErrorToast(Radio257221 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();

  }

}
