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
	final public void onError(String html, int fetchState)
	{
		// Only fetch states -3 and -1 keep the returned HTML. All other errors are ignored.
		if (fetchState == -3 || fetchState == -1)
		    radio.lastBadHtml = html;
    }
}
