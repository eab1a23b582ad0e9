/*
 * Error path for Radio257193, meant to run as a Runnable after a lookup fails. Toast.makeText must
 * be called on a thread that has a Looper, so whoever runs this must choose such a thread.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio257193ErrorToastRunnable implements Runnable{
	
	/**
     * {@code Radio257193} to be notified
     */
    final Radio257193 radio;

	Radio257193ErrorToastRunnable(final Radio257193 radio){
		this.radio = radio;
	}
	
	@Override
	public final void run(){
		radio.removeDialog(Radio257193.DIALOG_GETTING_TRACK_INFO);				
        // The radio is passed as the Toast context, so it must be a Context.
        Toast.makeText(radio,
        		R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
		
}
