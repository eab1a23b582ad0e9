package com.lanlevan.podcast;

final class Radio257203ResultListener implements StreamInfoTask.ResultListener {
	final Radio257203 tn;
	final AudioItem val$item;
	
	Radio257203ResultListener(Radio257203 tn, AudioItem audioItem) {
		this.tn = tn;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		tn.showTrackInfo(val$item, shoutcastInfo);
	}

	@Override
	public final void onError(String string, int i) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml. Other errors are
		// dropped.
		if ((i == -3) || (i == -1)) {
			tn.lastBadHtml = string;
		}
	}
}
