package com.lanlevan.podcast;

final class Radio257220ResultListener implements StreamInfoTask.ResultListener {
	final AudioItem val$item;
	final Radio257220 this$0;
	
	Radio257220ResultListener(Radio257220 radio257220, AudioItem ai)
	{
		this.this$0 = radio257220;
		this.val$item = ai;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.this$0.showTrackInfo(this.val$item, info);
	}


		@Override
		public final void onError(String html, int responseCode) {
			// Only response codes -3 and -1 keep the page in lastBadHtml; other errors are
			// ignored.
			if (responseCode == -3 || responseCode == -1) {
				this$0.lastBadHtml = html;
			}
		}
		
}
