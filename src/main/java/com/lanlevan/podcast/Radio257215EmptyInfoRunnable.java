package com.lanlevan.podcast;

final class Radio257215EmptyInfoRunnable implements Runnable {
    final Radio257215 this$0;
    final AudioItem val$a;

    Radio257215EmptyInfoRunnable(Radio257215 r, AudioItem a) {
        this$0 = r;
        val$a = a;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
