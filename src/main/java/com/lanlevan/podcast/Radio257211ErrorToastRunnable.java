/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257211ErrorToastRunnable
    implements Runnable {

    final Radio257211 radio;
    Radio257211ErrorToastRunnable(Radio257211 radio) {
        this.radio = radio;
    }

	@Override
	public final void run() {
		// 3: please-wait dialog
		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
