package com.lanlevan.podcast;

final class StreamInfoListener implements StreamInfoTask.ResultListener {

    StreamInfoListener(Radio257226 activity, AudioItem ai) {
        this.activity = activity;
        this.audioItem = ai;
    }

    private final Radio257226 activity;
    private final AudioItem audioItem;

    @Override
    public final void onResult(ShoutcastInfo info) {
        activity.onShoutcastInfoAvailable(audioItem, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML on the activity; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
