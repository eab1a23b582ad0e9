package com.lanlevan.podcast;

final class Radio257219ShoutcastListener implements StreamInfoTask.ResultListener
{
	 final Radio257219      radio;
	 final AudioItem item;

	 Radio257219ShoutcastListener(Radio257219 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo i)
	{
		radio.showTrackInfo(item, i);
	}

	@Override
	public void onError(String html, int what)
	{
		// Only codes -3 and -1 keep the HTML. Other codes are ignored.
		if(what == -3
				|| what == -1)
			radio.lastBadHtml = html;
	}
}
