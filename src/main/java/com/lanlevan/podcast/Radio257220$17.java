package com.lanlevan.podcast;

final class Radio257220$17 implements Runnable {
	final AudioItem val$item;
	final Radio257220 this$0;
	
	Radio257220$17(Radio257220 radio257220, AudioItem audioitem)
	{
		this.this$0 =  radio257220;
		this.val$item = audioitem;
	}
	
	/**
	 * Fallback with no TrackInfo: it matches the null-info path of Radio257220$16, except that
	 * access$5400 is called before the fields are set.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Radio257220.access$5200(this.this$0);
		Radio257220.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio257220.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
}
