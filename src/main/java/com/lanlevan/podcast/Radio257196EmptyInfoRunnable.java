package com.lanlevan.podcast;

/**
 * Fallback that shows the dialog with only the item's title and description, clearing the other
 * fields.
 */
final class Radio257196EmptyInfoRunnable
implements Runnable {
    final Radio257196 this$0;
    final AudioItem val$item;

    Radio257196EmptyInfoRunnable(Radio257196 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.gettingTrackInfoItem = null;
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
