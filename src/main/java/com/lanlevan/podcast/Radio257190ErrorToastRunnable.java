/*
 * Error path of the track info lookup for Radio257190, run as a Runnable. Toast.makeText needs a
 * Context, so the radio itself is passed as one.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

/**
* Tells the user that the track info could not be retrieved.
*/
final class Radio257190ErrorToastRunnable implements Runnable {
	
	final Radio257190 radio;
	Radio257190ErrorToastRunnable(Radio257190 argRadio) {
		super();
		radio = argRadio;
	}

    /**
     * Removes the pending dialog and shows a toast saying that the
     * track info could not be retrieved.
     */
    @Override
    public final void run() {
		// Closes dialog 3 before the toast, as the other track info paths do.
		radio.removeDialog(3);
    	// LENGTH_LONG selects the longer of the two standard toast durations.
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
