package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257220ErrorToastRunnable implements Runnable {
	final Radio257220 this$0;
	
	Radio257220ErrorToastRunnable(Radio257220 radio257220)
	{
		this.this$0 = radio257220;
	}
	
	/**
	 * Closes dialog 3 and shows a long failure toast instead of track info.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
