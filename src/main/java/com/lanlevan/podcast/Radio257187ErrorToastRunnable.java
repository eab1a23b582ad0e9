package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257187ErrorToastRunnable implements Runnable {
	final Radio257187 this$0;

	Radio257187ErrorToastRunnable(Radio257187 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Toast duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
