/*
 * When run on a thread with a Looper, drops dialog 3 from the held Radio257207 and shows the
 * unable-to-get-track-info text as a long toast.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257207ErrorToastRunnable implements Runnable
{
	final Radio257207 radio;
	
	Radio257207ErrorToastRunnable(Radio257207 radio)
	{
		this.radio = radio;
	}
	
	@Override
	final public void run()
	{
		radio.removeDialog(3);
		
		// Dialog 3 is removed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
