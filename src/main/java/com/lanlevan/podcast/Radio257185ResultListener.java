package com.lanlevan.podcast;

final class Radio257185ResultListener implements StreamInfoTask.ResultListener {
	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
					// Forwards the item captured when this listener was created, not whatever is
					// playing when the result arrives.
					outer.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(final String html, int foundArtIndex) {
		// Only codes -3 and -1 record the page; any other code leaves lastBadHtml unchanged.
		if(foundArtIndex == -3 || foundArtIndex == -1)
			outer.lastBadHtml = html;
	}
		final Radio257185 outer;
		final AudioItem item;
		Radio257185ResultListener(Radio257185 radio257185, AudioItem item) {
			this.outer = radio257185;this.item = item;
		}


		
}
