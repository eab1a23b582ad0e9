/*
 * Failure path of a track-info lookup on Radio257220. Every trackInfo field and showingTrackInfo
 * stay untouched, and radio serves as the toast's Context.
 */
package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257220ErrorToastRunnable implements Runnable {
	final Radio257220 radio;
	
	Radio257220ErrorToastRunnable(Radio257220 radio)
	{
		this.radio = radio;
	}
	
	/**
	 * Closes dialog 3 and shows a long failure toast instead of track info.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
