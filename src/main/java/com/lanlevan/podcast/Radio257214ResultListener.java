/*
 * StreamInfoTask listener for one AudioItem on a Radio257214. Results are handed to showTrackInfo
 * with that item, and errors only store the HTML in lastBadHtml for two codes.
 */
package com.lanlevan.podcast;

final class Radio257214ResultListener
		implements StreamInfoTask.ResultListener
{
	final Radio257214 radio;
	final AudioItem item;


	Radio257214ResultListener(Radio257214 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the response html; all other error codes are ignored.
		if ((code == -3) || (code == -1)) {
			this.radio.lastBadHtml = html;
		}
	}
}
