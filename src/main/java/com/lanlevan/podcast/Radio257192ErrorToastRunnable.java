/*
 * Error Runnable for Radio257192, in which the radio serves as the Context for a long toast with
 * the unable_to_get_track_info string.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257192ErrorToastRunnable implements Runnable
{
	final Radio257192 radio;

	Radio257192ErrorToastRunnable(Radio257192 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Removes dialog 3, then tells the user track info is unavailable.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
