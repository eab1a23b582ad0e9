/*
 * Dismisses dialog 3 and then shows a long toast with the unable_to_get_track_info string, using
 * the activity as the Context.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257185ErrorToastRunnable implements Runnable {
	@Override
	public void run() {
		// Only the dialog is removed; the track fields stay as they were and dialog 2 is not
		// shown.
		radio.removeDialog(3);
									Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
		final Radio257185 radio;
		Radio257185ErrorToastRunnable(Radio257185 radio) {
			this.radio = radio;
		}


		
}
