/*
 * Closes dialog 3 on the radio screen and shows a long toast saying the track information could
 * not be fetched.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   final Radio257197 radio;
   
   TrackInfoErrorRunnable(Radio257197 radio) { this.radio = radio; }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
