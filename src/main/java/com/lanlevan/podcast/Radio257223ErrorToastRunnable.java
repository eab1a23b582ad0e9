/*
 * Failure path of a track-info lookup on Radio257223. pendingTask, pendingItem and the trackInfo
 * fields are all left as they were, and dialog 2 does not open.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Radio257223ErrorToastRunnable implements Runnable {
	final Radio257223 					radio;

	Radio257223ErrorToastRunnable(final Radio257223 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
