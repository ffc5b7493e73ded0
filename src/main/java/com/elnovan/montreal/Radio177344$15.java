/*
 * Receives track-lookup results for one AudioItem. On success it passes the item and info to the
 * radio's showTrackInfo; on failure it keeps the HTML, but only for codes -3 and -1.
 */
package com.elnovan.montreal;

final class Radio177344$15 implements StreamInfoTask.TrackLoadListener
{
	final Radio177344 radio;
	final AudioItem item;

	Radio177344$15(Radio177344 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamTrackInfo info)
	{
		radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onLoadFailed(String html, int httpStatusCode)
	{
		if (httpStatusCode == -3 || httpStatusCode == -1)
		{
			radio.lastBadHtml = html;
		}

	}
}
