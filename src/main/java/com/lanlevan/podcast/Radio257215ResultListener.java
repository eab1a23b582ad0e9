package com.lanlevan.podcast;

final class Radio257215ResultListener implements StreamInfoTask.ResultListener {
    final Radio257215 this$0;
    final AudioItem val$a;

    Radio257215ResultListener(Radio257215 r, AudioItem a) {
        this$0 = r;
        val$a = a;
    }
    
    @Override
    public final void onResult(ShoutcastInfo info) {
        this$0.showTrackInfo(val$a, info);
    }
    
    @Override
    public final void onError(String message, int error) {
        // Only error codes -3 and -1 keep the message as lastBadHtml; any other error is ignored.
        if (error == -3 || error == -1) {
            this$0.lastBadHtml = message;
        }    
    }
}
