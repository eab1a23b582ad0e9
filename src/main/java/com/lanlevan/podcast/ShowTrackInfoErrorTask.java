/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements
		Runnable {

	private final Radio257199 radio;

	ShowTrackInfoErrorTask(final Radio257199 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
