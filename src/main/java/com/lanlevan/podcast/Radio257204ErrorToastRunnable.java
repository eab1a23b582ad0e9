/*
 * Reports a failed lookup on Radio257204 with a long toast, using the held activity as Context; it
 * must run on a thread with a Looper, normally the main thread, because Toast.makeText needs one.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257204ErrorToastRunnable
	implements Runnable
{
	final Radio257204 radio;

	Radio257204ErrorToastRunnable(Radio257204 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
