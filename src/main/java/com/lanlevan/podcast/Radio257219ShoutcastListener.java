/*
 * Hands a successful stream lookup to showTrackInfo with the stored item; on error it keeps the
 * html only for codes -3 and -1.
 */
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
	public void onResult(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public void onError(String html, int code)
	{
		if(code == -3
				|| code == -1)
			radio.lastBadHtml = html;
	}
}
