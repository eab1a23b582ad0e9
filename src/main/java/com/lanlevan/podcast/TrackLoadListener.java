/*
 * Passes a stream-info result to radio.showTrackInfo with the stored item; on error it keeps the
 * result text in lastFailedHtml only for states -3 and -1.
 */
package com.lanlevan.podcast;

final
class TrackLoadListener implements StreamInfoTask.ResultListener {

    private final Radio257199 radio;
	private final AudioItem item;

	TrackLoadListener(final Radio257199 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo sci) {
    	radio.showTrackInfo(item, sci);
	}

    @Override
    public final void onError(final String result, final int state) {
        if ((state == -3) || (state == -1)) {
        	radio.lastFailedHtml = result;
        }
    }
}
