package com.lanlevan.podcast;

final class Radio257220TrackInfoCallback implements TrackInfoCallback {
	
	final AudioItem val$item;
	final Radio257220 this$0;
	
	Radio257220TrackInfoCallback(Radio257220 radio257220, AudioItem ai)
	{
		this.this$0 = radio257220;
		this.val$item = ai;
	}
	
	/**
	 * Title and description always come from val$item, and a null info blanks artist, album and
	 * year. Dialog 3 is removed before dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackItem = null;
		this.this$0.showDialog(2);
	}
	
}
