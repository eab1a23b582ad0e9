/*
 * Hands a StreamInfoTask outcome for one track to Radio257222. On failure StreamInfoTask calls
 * onError and then onResult with ShoutcastInfo.empty(), so showTrackInfo runs on every lookup,
 * after lastBadHtml may have been set.
 */
package com.lanlevan.podcast;

final class Radio257222ResultListener implements StreamInfoTask.ResultListener {
    final Radio257222 radio;
    final AudioItem track;
    
        Radio257222ResultListener(final Radio257222 radio, final AudioItem track) {
            this.radio = radio;
            this.track = track;
        }

        @Override
        public final void onResult(final ShoutcastInfo result) {
        	radio.showTrackInfo(track, result);
        }
        
        @Override
        public final void onError(final String badResult, final int status) {
            // Only statuses -3 and -1 keep the bad result in lastBadHtml; other errors are
            // dropped.
            if(status == -3 || status == -1) {
            	// badResult carries the stream url; -3 is ERROR_HTTP and -1 is
            	// ERROR_NOT_SHOUTCAST, while the network error -2 is left out, as it may pass
            	// another time.
            	radio.lastBadHtml = badResult;
            }
        }        
    }
