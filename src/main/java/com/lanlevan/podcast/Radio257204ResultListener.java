package com.lanlevan.podcast;

final class Radio257204ResultListener
	implements StreamInfoTask.ResultListener
{
	final Radio257204 this$0;
	final AudioItem val$item;

	Radio257204ResultListener(Radio257204 radio257204, AudioItem audioitem)
	{
		this$0 = radio257204;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}

	/**
	 * Stores s in lastBadHtml only for codes -3 and -1; any other code is ignored.
	 */
	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
