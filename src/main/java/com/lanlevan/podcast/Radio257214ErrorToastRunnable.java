/*
 * Runnable that closes dialog 3 on a Radio257214 and then shows a long toast saying track info
 * could not be fetched.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257214ErrorToastRunnable
		implements Runnable
{
	final Radio257214 radio;

	Radio257214ErrorToastRunnable(Radio257214 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
