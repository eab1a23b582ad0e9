/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257219InfoErrorToast implements Runnable
{
	 final Radio257219	radio;

	Radio257219InfoErrorToast(Radio257219 radio)
	{
		this.radio = radio;
	}

	public void run()
	{
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
