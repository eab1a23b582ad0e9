package com.lanlevan.podcast;

/**
 * Receives ShoutcastInfoLoader results for one AudioItem and passes them to radio.
 */
final class Radio257209$15 implements ShoutcastInfoLoader.ResultListener {
	final Radio257209 radio;
	
    final AudioItem item;

    Radio257209$15(Radio257209 activity, AudioItem ai) {
        radio = activity;
        item = ai;
    }

    @Override
    public final void onResult(ShoutcastInfo sci) {
        Radio257209.access$3100(radio, item, sci);
    }

    @Override
    public final void onError(String str, int errCode) {
        // Only codes -3 and -1 keep the message; other errors are ignored.
        if (errCode == -3 || errCode == -1) {
            radio.shoutcastError = str;
        }
    }
}
