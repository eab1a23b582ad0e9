/*
 * Error Runnable for Radio257195, in which the radio doubles as the Context for a long toast with
 * the unable_to_get_track_info string.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257195ErrorToastRunnable implements Runnable {

	final Radio257195 radio;


	Radio257195ErrorToastRunnable(final Radio257195 radio) {
		this.radio = radio;
	}


	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		radio.removeDialog(Radio257195.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
		return;
	}
}
