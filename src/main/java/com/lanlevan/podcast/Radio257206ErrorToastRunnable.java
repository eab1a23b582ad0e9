package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257206ErrorToastRunnable
	implements Runnable {
	final Radio257206 radio;

	Radio257206ErrorToastRunnable(Radio257206 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		// Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(
	      this.radio,
	      R.string.unable_to_get_track_info,
	      1).show();
	}
}
