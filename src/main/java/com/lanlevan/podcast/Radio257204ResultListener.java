/*
 * Relays StreamInfoTask outcomes for one AudioItem to Radio257204. onResult hands the item and the
 * ShoutcastInfo to radio.showTrackInfo unchanged, and onError never shows anything to the user
 * itself.
 */
package com.lanlevan.podcast;

final class Radio257204ResultListener
	implements StreamInfoTask.ResultListener
{
	final Radio257204 radio;
	final AudioItem item;

	Radio257204ResultListener(Radio257204 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo)
	{
		radio.showTrackInfo(item, shoutcastInfo);
	}

	/**
	 * Stores url in lastBadHtml only for codes -3 and -1; any other code is ignored.
	 */
	@Override
	public final void onError(String url, int code)
	{
		if (code == -3 || code == -1) {
			radio.lastBadHtml = url;
		}
	}
}
