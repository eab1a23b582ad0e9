package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257204ErrorToastRunnable
	implements Runnable
{
	final Radio257204 this$0;

	Radio257204ErrorToastRunnable(Radio257204 radio257204)
	{
		this$0 = radio257204;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed before the toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
