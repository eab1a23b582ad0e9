/*
 * A Runnable for a failed lookup on Radio257206: it removes dialog 3 and then shows a long toast,
 * with the held activity as Context.
 */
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

		// Dialog 3 is closed first.
		Toast.makeText(
	      this.radio,
	      R.string.unable_to_get_track_info,
	      Toast.LENGTH_LONG).show();
	}
}
