package com.lanlevan.podcast;

final class Radio257187ResultListener implements StreamInfoTask.ResultListener {
	final Radio257187 this$0;
	final AudioItem val$item;

	Radio257187ResultListener(Radio257187 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo showInfo) {
		// Passes the item and the stream info to showTrackInfo.
		this.this$0.showTrackInfo(this.val$item, showInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other failures are dropped.
		if ((errorCode == -3) || (errorCode == -1))
			this.this$0.lastBadHtml = html;
	}
}
