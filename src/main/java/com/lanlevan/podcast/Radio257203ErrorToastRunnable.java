/*
 * When run, uses the one Radio257203 it holds both to drop dialog 3 and as the Context of a long
 * toast saying track info could not be fetched; it changes no activity fields.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257203ErrorToastRunnable implements Runnable {
	final Radio257203 radio;

	Radio257203ErrorToastRunnable(Radio257203 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before showing the failure message, so the dialog does not stay open.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
