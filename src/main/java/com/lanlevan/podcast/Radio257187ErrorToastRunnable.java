/*
 * Dismisses dialog 3, then shows a long toast with the unable_to_get_track_info string; nothing
 * else on the page changes.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257187ErrorToastRunnable implements Runnable {
	final Radio257187 radio;

	Radio257187ErrorToastRunnable(Radio257187 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
