/*
 * Relays StreamInfoTask outcomes for one AudioItem to Radio257207: onResult calls
 * radio.showTrackInfo with the item and the ShoutcastInfo, and onError never shows anything.
 */
package com.lanlevan.podcast;

final class Radio257207ResultListener implements StreamInfoTask.ResultListener
{
	final Radio257207 radio;
	final AudioItem item;
	
	Radio257207ResultListener(Radio257207 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	final public void onResult(ShoutcastInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	final public void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the url in lastBadHtml. All other errors are ignored.
		if (code == -3 || code == -1)
		    radio.lastBadHtml = url;
    }
}
