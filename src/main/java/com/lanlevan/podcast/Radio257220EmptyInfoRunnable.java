package com.lanlevan.podcast;

final class Radio257220EmptyInfoRunnable implements Runnable {
	final AudioItem val$item;
	final Radio257220 this$0;
	
	Radio257220EmptyInfoRunnable(Radio257220 radio257220, AudioItem audioitem)
	{
		this.this$0 =  radio257220;
		this.val$item = audioitem;
	}
	
	/**
	 * Fallback with no TrackInfo: it matches the null-info path of Radio257220TrackInfoCallback, except that
	 * pendingTrackItem is cleared before the fields are set.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
}
