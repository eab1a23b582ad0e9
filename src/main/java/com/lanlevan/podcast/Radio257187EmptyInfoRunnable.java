package com.lanlevan.podcast;

final class Radio257187EmptyInfoRunnable implements Runnable {
	final Radio257187 this$0;
	final AudioItem val$item;

	Radio257187EmptyInfoRunnable(Radio257187 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingItem = null;
		// Fills the same fields as the null-trackInfo case, with only title and description taken
		// from the item.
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
